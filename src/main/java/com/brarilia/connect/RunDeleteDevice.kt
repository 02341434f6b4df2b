package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse

/**
 * Delete this device.
 *
 * @param id the ID of this device
 * @param onResult the callback receiving the result
 */
suspend fun runDeleteDevice(
    onResult: ConnectResponseBlock<Any>,
    id: String
) = ConnectClient.guardExceptions(
    onResult, "deleteDevice"
) {
    deleteDevice(id)
    // Reaching here means deleteDevice did not throw; Any() only signals success.
    ConnectResponse.Success(Any())
}

/*
 * Looks up a device's location on a GlobalScope coroutine; the call returns immediately and
 * onResult is passed to guardExceptions instead of a value being returned.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceLocationResource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

public fun ConnectClient.getDeviceLocation(id: String, onResult: (result: ConnectResponse<DeviceLocationResource>) -> Unit) {
    GlobalScope.launch {
        val functionName = "getDeviceLocation"
        guardExceptions(DeviceLocationResource::class, functionName, onResult) {
            // Calls the one-argument getDeviceLocation, not this two-argument extension, so it
            // does not recurse.
            getDeviceLocation(id)
        }
    }
}

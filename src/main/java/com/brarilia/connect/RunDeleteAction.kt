package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse

/**
 * Mark an Action as removed
 *
 * @param id the ID of the action
 * @param onResult the callback receiving the result
 */
suspend fun runDeleteAction(
    onResult: ConnectResponseBlock<Any>,
    id: String
) = ConnectClient.guardExceptions(
    onResult, "deleteAction"
) {
    deleteAction(id)
    // The result of deleteAction is not used; success carries only a placeholder Any().
    ConnectResponse.Success(Any())
}

/*
 * Sends a partial update for the action with the given id, built only from the non-null arguments,
 * and hands the outcome to onResult instead of throwing. HTTP failures become parsed errors, and
 * any other exception is wrapped, logged and reported with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ActionResource
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.google.gson.JsonObject
import retrofit2.HttpException

internal suspend fun updateAction(
    onResult: (response: ConnectResponse<ActionResource>) -> Unit,
    relationshipDeviceId: String?,
    error: String?,
    errorDesc: String?,
    newStatus: String?,
    customData: JsonObject?,
    id: String
) {
    val callName = "updateAction"
    try {
        // This resolves to the two-argument updateAction overload that takes the id and the
        // resource, not a recursive call to this function.
        val actionResponse = updateAction(id, Resources.action {
            data {
                relationshipDeviceId?.let { relationships { device(it) } }
                attributes {
                    // Each null argument leaves its attribute out, so passing only newStatus sends
                    // just status.
                    error?.let { errorCode = it }
                    errorDesc?.let { errorDescription = it }
                    newStatus?.let { status = it }
                    customData?.let { custom = it }
                }
            }
        })
        onResult(ConnectResponse.Success(actionResponse))
    } catch (ex: HttpException) {
        onResult(ex.parseError())
    } catch (ex: Exception) {
        val wrappedException = ex.wrapException(ActionResource::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$callName'", wrappedException)
        onResult(
            ConnectResponse.Error(
                status = "-1",
                detail = "fatal exception executing '$callName' $wrappedException"
            )
        )
    }
}

/*
 * Builds an action resource that links a device and an app instance, then sends it through the
 * top-level createAction service call. The outcome is reported only through onResult and is never
 * returned. An HttpException is mapped by parseError. Any other Exception is wrapped, logged and
 * reported as an Error with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ActionResource
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.google.gson.JsonObject
import retrofit2.HttpException

internal suspend fun ConnectClient.createAction(
    onResult: (ConnectResponse<*>) -> Unit,
    deviceId: String,
    appInstanceId: String,
    action: String,
    customData: JsonObject
) {
    // Used only in the log message and the error detail text.
    val methodName = "createAction"
    try {
        val createResource = Resources.action {
            data {
                relationships {
                    device(deviceId)
                    appInstance(appInstanceId)
                }
                attributes {
                    // The caller's action string becomes the resource's actionType attribute.
                    actionType = action
                    custom = customData
                }
            }
        }

        // Top-level service call, not the ConnectClient member of the same name
        val result = com.brarilia.connect.createAction(createResource)
        onResult(ConnectResponse.Success<ActionResource>(result))
    } catch (httpException: HttpException) {
        onResult(parseError(httpException))
    } catch (exception: Exception) {
        // This branch never receives an HttpException, because the earlier catch takes those.
        val e = exception.wrapException(ActionResource::class)
        logger.error("guardExceptions", "fatal exception executing '$methodName'", e)
        val errorResponse =
            ConnectResponse.Error(
                status = "-1",
                detail = "fatal exception executing '$methodName' $e"
            )
        onResult(errorResponse)
    }
}

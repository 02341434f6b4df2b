/*
 * Records an app event for the current user and device. It reads their ids, formats the current
 * time as a UTC string, builds an app-event resource and posts it through the top-level
 * createAppEvent call. The service result is discarded, so success is reported as a Success
 * holding a new Any(). Failures follow the same callback path as createAction.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date
import retrofit2.HttpException

internal suspend fun ConnectClient.createAppEvent(
    onResult: (ConnectResponse<*>) -> Unit,
    appInstanceId: String?,
    type: String,
    eventName: String,
    params: JsonObject,
    exp: JsonArray
) {
    val methodName = "createAppEvent"
    try {
        // Both id lookups run inside the try, so an Exception they throw ends in the "-1" error
        // response and does not propagate.
        val myUserId = getMyUserId()
        val myDeviceId = getMyDeviceId()
        // Date().time is in epoch milliseconds. One formatted string feeds both the attribute and
        // meta timestamps, so the two always match.
        val currentTimestamp = Date().time
        val timeString = convertTimestampToUTCFormatString(currentTimestamp)
        val createResource = Resources.appEvent {
            data {
                relationships {
                    // A null appInstanceId means no appInstance relationship is added.
                    appInstanceId?.let { appInstance(it) }
                    user(myUserId)
                    device(myDeviceId)
                }
                attributes {
                    eventType = type
                    // appService comes from the ConnectClient receiver, not from the parameters.
                    service = appService
                    name = eventName
                    parameters = params
                    experiments = exp
                    timestamp = timeString
                }
            }
            meta {
                timestamp = timeString
            }
        }

        // Top-level service call, not the ConnectClient member of the same name
        com.brarilia.connect.createAppEvent(createResource)
        onResult(ConnectResponse.Success(Any()))
    } catch (httpException: HttpException) {
        onResult(parseError(httpException))
    } catch (exception: Exception) {
        // Any::class matches the untyped payload used in the success branch.
        val e = exception.wrapException(Any::class)
        logger.error("guardExceptions", "fatal exception executing '$methodName'", e)
        val errorResponse =
            ConnectResponse.Error(
                status = "-1",
                detail = "fatal exception executing '$methodName' $e"
            )
        onResult(errorResponse)
    }
}

/*
 * Builds an app-event resource for the current user and device, sends it with createAppEvent and
 * returns the outcome instead of passing it to a callback. One UTC timestamp string goes into both
 * the event attributes and the meta block. HTTP failures become responses through parseError, and
 * any other exception is wrapped, logged and returned as an Error with code "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date
import retrofit2.HttpException

/**
 * app event: sync coroutine
 */

internal suspend fun createAppEventSync(
        eventTime: Long?,
        appInstanceId: String?,
        type: String,
        name: String,
        params: JsonObject,
        experiments: JsonArray
): ConnectResponse<Any> {
    val action = "createAppEvent"

    /** setup success response */
    val onSuccess: () -> ConnectResponse<Any> = {
        ConnectResponse.Success(Any(), null, null)
    }

    try {
        val userId = ConnectClient.getMyUserId()
        val deviceId = ConnectClient.getMyDeviceId()

        // falls back to the current time when no event time is given
        val timestamp = ConnectClient.convertTimestampToUTCFormatString(eventTime ?: Date().time)

        val request = Resources.appEvent {
            data {
                relationships {
                    // The app-instance link is added only when an id is given; user and device
                    // links are always set.
                    appInstanceId?.let { appInstance(it) }
                    user(userId)
                    device(deviceId)
                }
                attributes {
                    this.eventType = type
                    this.service = ConnectClient.appService
                    this.name = name
                    this.parameters = params
                    this.experiments = experiments
                    this.timestamp = timestamp
                }
            }
            // Meta carries the same timestamp string as the attributes.
            meta {
                this.timestamp = timestamp
            }
        }

        createAppEvent(request)
        // Success means only that createAppEvent returned without throwing; its return value is
        // not used.
        return onSuccess()
    } catch (e: HttpException) {
        // This catch must come before the general one, which would otherwise also take
        // HttpException.
        return parseError(e)
    } catch (e: Exception) {
        val wrapped = wrapException(e, Any::class)
        ConnectClient.logger.error("guardExceptionsSync", "fatal exception executing '$action'", wrapped)
        return ConnectResponse.Error("-1", "fatal exception executing '$action' $wrapped")
    }
}

/*
 * Registers an app instance that links the given user and device to the configured app, storing
 * the FCM token as regId and the configured app version. The built resource is sent through the
 * createAppInstance overload that takes a resource, and the resource it returns becomes the
 * Success payload. The outcome goes to onResult: HTTP errors pass through parseError, and other
 * exceptions are wrapped, logged and reported with code "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceResource
import com.brarilia.connect.model.Resources
import com.brarilia.connect.model.UserResource
import com.google.gson.JsonObject
import retrofit2.HttpException

/**
 * register app instance coroutine
 */

internal suspend fun createAppInstance(
        onResult: (ConnectResponse<AppInstanceResource>) -> Unit,
        userResource: UserResource,
        deviceResource: DeviceResource,
        state: String,
        status: JsonObject,
        fcmToken: String
) {
    val action = "createAppInstance"
    try {
        val requestResource = Resources.appInstance {
            data {
                relationships {
                    // A resource with no data or no id leaves out that link instead of sending a
                    // null id.
                    userResource.data?.id?.let { user(it) }
                    deviceResource.data?.id?.let { device(it) }
                    app(ConnectClient.appId)
                }
                attributes {
                    this.state = state
                    this.status = status
                    this.regId = fcmToken
                    this.appVersion = ConnectClient.appVersion
                }
            }
        }
        // This resolves to the overload taking the built resource, not this function, because the
        // argument types differ.
        val responseResource = createAppInstance(requestResource)
        onResult(ConnectResponse.Success(responseResource, null, null))
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (e: Exception) {
        val wrapped = wrapException(e, AppInstanceResource::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$action'", wrapped)
        onResult(ConnectResponse.Error("-1", null, null, "fatal exception executing '$action' $wrapped"))
    }
}

/*
 * Updates this device's app instance on the server. It looks up the instance matching the app
 * service and device id, builds a partial update from the arguments, and sends it by the
 * instance's id. The outcome is always delivered through onResult. HTTP errors are parsed, and
 * other exceptions are logged and reported with code "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.google.gson.JsonObject
import retrofit2.HttpException

internal suspend fun ConnectClient.runUpdateAppInstance(onResult: (ConnectResponse<AppInstanceResource>) -> Unit, newState: State?, customStatus: JsonObject?, fcmId: String?, version: String?) {
    val functionName = "updateAppInstance"
    try {
        val deviceId = getMyDeviceId()
        val filters = listOf("app.service" to appService, "device" to deviceId)
        val appInstances = getAppInstances(*filters.toTypedArray())
        // single() throws if the lookup finds no instance or more than one. That ends in the
        // generic branch as a "-1" error, not an HTTP error.
        val appInstanceData = appInstances.data.single()
        val appInstance = Resources.appInstance {
            data {
                attributes {
                    // Null arguments leave their attribute unset, so only supplied fields go into
                    // the update.
                    // The state is stored through its value property, not as the State object.
                    newState?.let { state = it.value }
                    customStatus?.let { status = it }
                    fcmId?.let { regId = it }
                    version?.let { appVersion = it }
                }
            }
        }
        // A null id is also reported as a "-1" error, and no update request is sent.
        val appInstanceId = appInstanceData.id
        ?: throw IllegalStateException("app instance invalid id(null)")
        val result = updateAppInstance(appInstanceId, appInstance)
        onResult(ConnectResponse.Success(result))
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (e: Exception) {
        val exception = e.wrapException<AppInstanceResource>()
        logger.error(tag = "guardExceptions", message = "fatal exception executing '$functionName'", exception)
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$functionName' $exception"))
    }
}

package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import retrofit2.HttpException

internal suspend fun ConnectClient.ping(
    onResult: ConnectResponseBlock<AppInstanceResource>
) {
    val name = "ping"
    try {
        // Called before the query below, which filters on deviceId. Its return value is not used
        // here.
        getMyDeviceId()

        val response = getAppInstances(
            "app.service" to appService,
            "device" to deviceId
        )

        // Mark every app instance of this service on this device as active.
        for (appInstance in response.data) {
            updateAppInstance(
                appInstance.id ?: continue,
                Resources.appInstance {
                    data {
                        attributes {
                            state = State.ACTIVE.value
                        }
                    }
                }
            )
        }
    } catch (e: HttpException) {
        // The first failure stops the loop, leaving later instances unchanged.
        onResult(parseError(e))
    } catch (e: Exception) {
        val wrapped = wrapException(e, AppInstanceResource::class)
        logger.error("guardExceptions", "fatal exception executing '$name'", wrapped)
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$name' $wrapped"))
    }
}

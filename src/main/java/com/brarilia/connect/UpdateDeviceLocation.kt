/*
 * Sends a partial update for the device location named by deviceLocationId and delivers the
 * outcome through onResult. Only supplied values go into the attributes. HTTP errors are parsed
 * into a response, while other exceptions are logged and reported with code "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.Coordinates
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceLocationResource
import com.brarilia.connect.model.Resources
import retrofit2.HttpException

internal suspend fun ConnectClient.runUpdateDeviceLocation(onResult: (ConnectResponse<DeviceLocationResource>) -> Unit, latitude: Double?, longitude: Double?, address: String?, accuracy: Int?, timestamp: String?, deviceLocationId: String) {
    val functionName = "updateDeviceLocation"
    try {
        val deviceLocation = Resources.deviceLocation {
            data {
                attributes {
                    // Location is sent only when both coordinates are present. For example,
                    // latitude 10.0 with a null longitude sends no location, and the address is
                    // dropped with it.
                    if (latitude != null && longitude != null) {
                        location = Coordinates(latitude, longitude, address)
                    }
                    // The receiver prefix is needed because the parameters shadow the attribute
                    // names.
                    accuracy?.let { this.accuracy = it }
                    timestamp?.let { this.timestamp = it }
                }
            }
        }
        val result = updateDeviceLocation(deviceLocationId, deviceLocation)
        onResult(ConnectResponse.Success(result))
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (e: Exception) {
        val exception = e.wrapException<DeviceLocationResource>()
        logger.error(tag = "guardExceptions", message = "fatal exception executing '$functionName'", exception)
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$functionName' $exception"))
    }
}

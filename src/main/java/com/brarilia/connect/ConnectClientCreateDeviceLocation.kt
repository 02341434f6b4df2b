/*
 * Looks up this device's remote id, builds a location resource tied to that device with
 * coordinates, address, accuracy and timestamp, and posts it with the client's
 * createDeviceLocation. The result goes to onResult; HTTP errors are parsed into a response, and
 * other exceptions are wrapped, logged and reported as an Error with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Coordinates
import com.brarilia.connect.model.DeviceLocationResource
import com.brarilia.connect.model.Resources
import retrofit2.HttpException

suspend fun ConnectClient.createDeviceLocation(onResult: (response: ConnectResponse<DeviceLocationResource?>?) -> Unit, latitude: Double, longitude: Double, address: String, acc: Int, time: String) {
    val msg = "createDeviceLocation"
    try {
        // The id comes first because the resource's device relationship needs it; if the lookup
        // fails, the same catch blocks report the failure and nothing is sent.
        val remoteDeviceId = getMyDeviceId()
        val resource = Resources.deviceLocation {
            data {
                relationships {
                    device(remoteDeviceId)
                }
                attributes {
                    location = Coordinates(latitude, longitude, address)
                    accuracy = acc
                    timestamp = time
                }
            }
        }
        val result = createDeviceLocation(resource)

        onResult(ConnectResponse.Success(result))
    } catch (e: HttpException) {
        val error = parseError(e)
        onResult(error)
    } catch (e: Exception) {
        val fatalLocal = e.wrapException(DeviceLocationResource::class)
        logger.error("guardExceptions", "fatal exception executing '$msg'", fatalLocal)
        onResult(ConnectResponse.Error(status = "-1", detail = "fatal exception executing '$msg' $fatalLocal"))
    }
}

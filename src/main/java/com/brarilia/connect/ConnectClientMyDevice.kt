/*
 * Fetches this device's resource and passes it to the callback as a success, turning any thrown
 * failure into an error response.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceResource
import retrofit2.HttpException

internal suspend fun ConnectClient.myDevice(
    onResult: ConnectResponseBlock<DeviceResource>
) {
    val name = "myDevice"
    try {
        onResult(ConnectResponse.Success(getMyDevice()))
    } catch (e: HttpException) {
        // HTTP errors are parsed from the server response.
        onResult(parseError(e))
    } catch (e: Exception) {
        // Other exceptions become a "-1" error whose detail names the operation, after being
        // wrapped and logged.
        val wrapped = wrapException(e, DeviceResource::class)
        logger.error("guardExceptions", "fatal exception executing '$name'", wrapped)
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$name' $wrapped"))
    }
}

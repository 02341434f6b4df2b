/*
 * Fetches device locations using the caller's filter pairs and hands the outcome to onResult: a
 * Success with the array, the parseError result for HTTP failures, or an Error coded "-1" for any
 * other exception.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceLocationResourceArray
import retrofit2.HttpException

internal suspend fun ConnectClient.guardedGetDeviceLocations(onResult: (ConnectResponse<DeviceLocationResourceArray>) -> Unit
        , filters: List<Pair<String, String>>) {
    val name = "getDeviceLocations"

    try {
        onResult(ConnectResponse.Success(getDeviceLocations(*filters.toTypedArray())))
    } catch (e: HttpException) {
        // This catch must come before the general one, because HttpException is itself an
        // Exception.
        onResult(e.parseError())
    } catch (e: Exception) {
        val exception = e.wrapException(DeviceLocationResourceArray::class)
        logger.error("guardExceptions", "fatal exception executing '$name'", exception)
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$name' $exception"))
    }
}

/*
 * Applies the same guarded pattern to the device list, so each query outcome reaches onResult as a
 * Success, a parsed HTTP error, or a logged "-1" Error.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceResourceArray
import retrofit2.HttpException

internal suspend fun ConnectClient.guardedGetDevices(onResult: (ConnectResponse<DeviceResourceArray>) -> Unit
        , filters: List<kotlin.Pair<String, String>>) {
    val name = "getDevices"
    try {
        onResult(ConnectResponse.Success(getDevices(*filters.toTypedArray())))
    } catch (e: HttpException) {
        onResult(e.parseError())
    } catch (e: Exception) {
        // wrapException receives the expected result class, here DeviceResourceArray, before the
        // exception is logged and put into the error detail.
        val exception = e.wrapException(DeviceResourceArray::class)
        logger.error("guardExceptions", "fatal exception executing '$name'", exception)
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$name' $exception"))
    }
}

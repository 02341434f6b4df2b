/*
 * Returns the device query outcome instead of passing it to a callback: a Success, a parsed HTTP
 * error or a "-1" Error, typed as a star-projected ConnectResponse.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceResourceArray
import retrofit2.HttpException

internal suspend fun ConnectClient.guardedGetDevicesSync(filters: List<kotlin.Pair<String, String>>): ConnectResponse<*> {
    val name = "getDevicesSync"
    try {
        return ConnectResponse.Success(getDevices(*filters.toTypedArray()))
    } catch (e: HttpException) {
        return e.parseError()
    } catch (e: Exception) {
        val exception = e.wrapException(DeviceResourceArray::class)
        // Logs under the "guardExceptionsSync" tag, which sets it apart from the callback
        // variants.
        logger.error("guardExceptionsSync", "fatal exception executing '$name'", exception)
        return ConnectResponse.Error("-1", "fatal exception executing '$name' $exception")
    }
}

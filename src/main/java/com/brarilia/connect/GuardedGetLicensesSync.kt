/*
 * Returns the license query outcome directly instead of through a callback: a Success with the
 * array, the parseError output on HTTP failure, or otherwise a logged "-1" Error.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.LicenseResourceArray
import retrofit2.HttpException

internal suspend fun ConnectClient.guardedGetLicensesSync(filters: List<kotlin.Pair<String, String>>): ConnectResponse<*> {
    // This label appears in both the log message and the error detail.
    val name = "getLicenses"
    try {
        return ConnectResponse.Success(getLicenses(*filters.toTypedArray()))
    } catch (e: HttpException) {
        return e.parseError()
    } catch (e: Exception) {
        val exception = e.wrapException(LicenseResourceArray::class)
        logger.error("guardExceptionsSync", "fatal exception executing '$name'", exception)
        return ConnectResponse.Error("-1", "fatal exception executing '$name' $exception")
    }
}

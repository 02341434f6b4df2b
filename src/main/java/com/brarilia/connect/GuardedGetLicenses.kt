/*
 * Fetches licenses with the given filter pairs and reports the outcome through onResult, turning
 * HTTP failures into errors via parseError and any other exception into a logged Error coded "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.LicenseResourceArray
import retrofit2.HttpException

internal suspend fun ConnectClient.guardedGetLicenses(onResult: (ConnectResponse<LicenseResourceArray>) -> Unit,
                                                      filters: List<kotlin.Pair<String, String>>) {
    val name = "getLicenses"
    try {
        onResult(ConnectResponse.Success(getLicenses(*filters.toTypedArray())))
    } catch (e: HttpException) {
        onResult(e.parseError())
    } catch (e: Exception) {
        val exception = e.wrapException(LicenseResourceArray::class)
        logger.error("guardExceptions", "fatal exception executing '$name'", exception)
        // The detail text holds both the operation name and the wrapped exception's string form.
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$name' $exception"))
    }
}

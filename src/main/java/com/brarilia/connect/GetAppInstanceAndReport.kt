/*
 * Fetches one app instance by id and delivers a ConnectResponse to the callback. It uses the same
 * success, HTTP-error and fallback-error paths as the other report functions.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

internal suspend fun getAppInstanceAndReport(
    id: String,
    onResult: (ConnectResponse<AppInstanceResource>) -> Unit
) {
    val operationName = "getAppInstance"
    try {
        // Because the callback runs inside the try, an exception it throws is caught below and the
        // callback is invoked again with an error.
        onResult(ConnectResponse.Success(getAppInstance(id = id)))
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (e: Exception) {
        val connectException = e.wrapException(AppInstanceResource::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operationName'", connectException)
        val message = "fatal exception executing '$operationName' $connectException"
        onResult(ConnectResponse.Error(status = "-1", detail = message))
    }
}

/*
 * Fetches one app by id and reports the result through the callback. Failures never reach the
 * caller but become error responses.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppResource
import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

internal suspend fun getAppAndReport(
    id: String,
    onResult: (ConnectResponse<AppResource>) -> Unit
) {
    val operationName = "getApp"
    try {
        onResult(ConnectResponse.Success(getApp(id = id)))
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (e: Exception) {
        // The value returned by wrapException is both logged and embedded in the error detail
        // string.
        val connectException = e.wrapException(AppResource::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operationName'", connectException)
        val message = "fatal exception executing '$operationName' $connectException"
        onResult(ConnectResponse.Error(status = "-1", detail = message))
    }
}

/*
 * Fetches one action by id and reports the outcome through the callback: success with the result,
 * an error parsed from an HTTP failure, or a logged generic error for any other exception.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ActionResource
import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

internal suspend fun getActionAndReport(
    id: String,
    onResult: (ConnectResponse<ActionResource>) -> Unit
) {
    val operationName = "getAction"
    try {
        onResult(ConnectResponse.Success(getAction(id = id)))
    } catch (e: HttpException) {
        // This catch must come before the general one, because HttpException is itself an
        // Exception.
        onResult(parseError(e))
    } catch (e: Exception) {
        val connectException = e.wrapException(ActionResource::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operationName'", connectException)
        val message = "fatal exception executing '$operationName' $connectException"
        onResult(ConnectResponse.Error(status = "-1", detail = message))
    }
}

/*
 * Fetches the actions that match the given key-value filters and reports them through the
 * callback. HTTP failures and any other exception become error responses instead of being thrown
 * to the caller.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ActionResourceArray
import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

internal suspend fun getActionsAndReport(
    filters: List<Pair<String, String>>,
    onResult: (ConnectResponse<ActionResourceArray>) -> Unit
) {
    val operationName = "getActions"
    try {
        // The filter pairs are spread as varargs in list order, so an empty list passes no
        // filters.
        onResult(
            ConnectResponse.Success(
                getActions(
                    *filters.toTypedArray()
                )
            )
        )
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (e: Exception) {
        val connectException = e.wrapException(ActionResourceArray::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operationName'", connectException)
        val message = "fatal exception executing '$operationName' $connectException"
        onResult(ConnectResponse.Error(status = "-1", detail = message))
    }
}

/*
 * Fetches app instances matching the given filter pairs and reports them through the callback.
 * HTTP errors go through parseError, and every other exception is logged and turned into an error
 * response.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResourceArray
import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

internal suspend fun getAppInstancesAndReport(
    filters: List<Pair<String, String>>,
    onResult: (ConnectResponse<AppInstanceResourceArray>) -> Unit
) {
    val operationName = "getAppInstances"
    try {
        // Each pair is passed as a separate vararg argument, keeping list order and any
        // duplicates.
        onResult(
            ConnectResponse.Success(
                getAppInstances(
                    *filters.toTypedArray()
                )
            )
        )
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (e: Exception) {
        val connectException = e.wrapException(AppInstanceResourceArray::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operationName'", connectException)
        val message = "fatal exception executing '$operationName' $connectException"
        // Every non-HTTP failure reports status "-1", so only the detail message tells such errors
        // apart.
        onResult(ConnectResponse.Error(status = "-1", detail = message))
    }
}

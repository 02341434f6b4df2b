/*
 * Calls the logout endpoint with the current tokens and reports the outcome through the callback
 * instead of throwing.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

internal suspend fun ConnectClient.logout(
    onResult: ConnectResponseBlock<Any>
) {
    val name = "logout"
    try {
        // A missing token or a missing token field is sent as an empty string, so the request is
        // still made.
        logout(token?.accessToken ?: "", token?.refreshToken ?: "")

        onResult(ConnectResponse.Success(Any()))
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (e: Exception) {
        val wrapped = wrapException(e, Any::class)
        logger.error("guardExceptions", "fatal exception executing '$name'", wrapped)
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$name' $wrapped"))
    }
}

/*
 * Fetches the current user resource and passes it to the callback as a success, converting
 * failures into error responses.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.UserResource
import retrofit2.HttpException

internal suspend fun ConnectClient.me(
    onResult: ConnectResponseBlock<UserResource>
) {
    val name = "me"
    try {
        onResult(ConnectResponse.Success(getMe()))
    } catch (e: HttpException) {
        // HTTP failures from getMe go through parseError.
        onResult(parseError(e))
    } catch (e: Exception) {
        // Any other failure is wrapped, logged under the operation name, and reported with code
        // "-1" and the wrapped exception in the detail.
        val wrapped = wrapException(e, UserResource::class)
        logger.error("guardExceptions", "fatal exception executing '$name'", wrapped)
        onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$name' $wrapped"))
    }
}

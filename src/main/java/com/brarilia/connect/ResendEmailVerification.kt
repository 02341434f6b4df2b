/*
 * Asks the server to resend the verification email by sending a user update whose meta sets
 * sendVerifyEmail and, when given, the captcha token. The caller gets the outcome only through
 * onResult: HTTP failures as parsed errors, and anything else wrapped, logged and reported as an
 * Error with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.brarilia.connect.model.UserResource
import retrofit2.HttpException

internal suspend fun resendEmailVerification(
    onResult: (response: ConnectResponse<UserResource>) -> Unit,
    captchaToken: String?
) {
    val callName = "resendEmailVerification"
    try {
        val userResponse = updateMe(Resources.user {
            meta {
                sendVerifyEmail = true
                // A null token leaves captcha unset.
                captchaToken?.let { captcha = it }
            }
        })
        onResult(ConnectResponse.Success(userResponse))
    } catch (ex: HttpException) {
        onResult(ex.parseError())
    } catch (ex: Exception) {
        val wrappedException = ex.wrapException(UserResource::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$callName'", wrappedException)
        onResult(
            ConnectResponse.Error(
                status = "-1",
                detail = "fatal exception executing '$callName' $wrappedException"
            )
        )
    }
}

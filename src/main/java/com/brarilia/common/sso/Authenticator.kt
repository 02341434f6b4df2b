/*
 * Turns each registration or sign-in request into one ConnectClient call and reports the outcome
 * to a single AuthenticatorResult callback. The three login paths first build a map of two-factor
 * headers with buildOtpHeaders, while email registration sends none. Every Success response goes
 * through handleAuthSuccess, which saves the device id in Settings before mapping the user, so the
 * id is stored even when mapping then fails. Error responses are passed on wrapped but unchanged,
 * and a response that is neither Success nor Error invokes no callback.
 */
package com.brarilia.common.sso

import com.brarilia.common.database.Settings
import com.brarilia.common.sso.model.User
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.ConnectResponse

class Authenticator {

    /**
     * Registration uses the same success handling as login, so a new account is reported with a
     * mapped user and possibly a trusted token.
     */
    fun performEmailRegister(name: String, email: String, password: String, callback: (AuthenticatorResult) -> Unit) {

        // call register with email
        ConnectClient.registerWithEmail(email, password, name) { result ->
            if (result is ConnectResponse.Success) {
                handleAuthSuccess(result, callback)
            } else if (result is ConnectResponse.Error) {
                callback(AuthenticatorResult.Error(result))
            }
        }
    }

    /**
     * All optional arguments default to null; with none given the header map is empty, and each
     * one that is set adds only its own headers.
     */
    fun performEmailLogin(email: String, password: String, captcha: String? = null, otpCode: String? = null, trustedDevice: Boolean? = null, trustedToken: String? = null, callback: (AuthenticatorResult) -> Unit) {

        // compute extra headers
        val headers = buildOtpHeaders(otpCode, trustedDevice, trustedToken)

        // call login with email
        ConnectClient.loginWithEmail(email, password, captcha, headers) { result ->
            if (result is ConnectResponse.Success) {
                handleAuthSuccess(result, callback)
            } else if (result is ConnectResponse.Error) {
                callback(AuthenticatorResult.Error(result))
            }
        }
    }

    fun performGoogleAuth(googleToken: String, captcha: String? = null, otpCode: String? = null, trustedDevice: Boolean? = null, trustedToken: String? = null, callback: (AuthenticatorResult) -> Unit) {

        // compute extra headers
        val headers = buildOtpHeaders(otpCode, trustedDevice, trustedToken)

        // call login with Google token
        ConnectClient.loginWithGoogle(googleToken, captcha, headers) { result ->
            if (result is ConnectResponse.Success) {
                handleAuthSuccess(result, callback)
            } else if (result is ConnectResponse.Error) {
                callback(AuthenticatorResult.Error(result))
            }
        }
    }

    fun performFacebookAuth(facebookToken: String, captcha: String? = null, otpCode: String? = null, trustedDevice: Boolean? = null, trustedToken: String? = null, callback: (AuthenticatorResult) -> Unit) {

        // compute extra headers
        val headers = buildOtpHeaders(otpCode, trustedDevice, trustedToken)

        // call login with Facebook token
        ConnectClient.loginWithFacebook(facebookToken, captcha, headers) { result ->
            if (result is ConnectResponse.Success) {
                handleAuthSuccess(result, callback)
            } else if (result is ConnectResponse.Error) {
                callback(AuthenticatorResult.Error(result))
            }
        }
    }

    private fun handleAuthSuccess(result: ConnectResponse.Success<AuthResources>, callback: (AuthenticatorResult) -> Unit) {

        // save device id
        val deviceId = result.result.device.data?.id ?: ""
        // A missing device resource or id is saved as an empty string rather than skipped.
        Settings.saveDeviceId(deviceId)

        val user = User.fromUserResource(result.result.user)

        // A null user means the response could not be mapped; it is reported as an Error with code
        // "-1", even though the server call itself succeeded.
        if (user == null) {
            // use -1 for unknown errors
            callback(AuthenticatorResult.Error(ConnectResponse.Error("-1")))
        } else {
            // The trusted token from the response is handed on possibly null, so the caller can
            // send it back as trustedToken on a later login.
            callback(AuthenticatorResult.Success(user, result.result.trustedToken))
        }
    }

    /**
     * Builds a new map on each call. Example: otpCode "123456", trustedDevice true and
     * trustedToken null give four entries: the code, os "android", browser "mobile" and trusted
     * "true". trustedDevice false or null adds none of those three.
     */
    private fun buildOtpHeaders(otpCode: String?, trustedDevice: Boolean?, trustedToken: String?): MutableMap<String, String> {

        val headers = mutableMapOf<String, String>()

        // HEADER_2FA - one-time code
        if (otpCode != null) {
            headers[HEADER_2FA] = otpCode
        }

        // HEADER_2FA_* - add as trusted browser
        if (trustedDevice == true) {
            headers[HEADER_2FA_OS] = OS_2FA
            headers[HEADER_2FA_BROWSER] = BROWSER_2FA
            headers[HEADER_2FA_TRUSTED] = true.toString()
        }

        // HEADER_2FA_TOKEN
        if (trustedToken != null) {
            headers[HEADER_2FA_TOKEN] = trustedToken
        }

        return headers
    }

    /**
     * Header values and error codes are all strings, the same form as the "-1" code built in
     * handleAuthSuccess.
     */
    companion object {

        // 2FA - trusted device values
        const val OS_2FA = "android"
        const val BROWSER_2FA = "mobile"

        // 2FA - auth headers
        const val HEADER_2FA = "x-brarilia-otp"
        const val HEADER_2FA_OS = "x-brarilia-os"
        const val HEADER_2FA_PHONE = "x-brarilia-phone"
        const val HEADER_2FA_BROWSER = "x-brarilia-browser"
        const val HEADER_2FA_TRUSTED = "x-brarilia-browser-trusted"
        const val HEADER_2FA_TOKEN = "x-brarilia-token"

        // error codes
        const val PASSWORD_NOT_COMPLEX = "911"
        const val EMAIL_ALREADY_EXISTS = "21111"
        const val INVALID_CREDENTIALS = "invalid_credentials"
        const val DISABLED_ACCOUNT = "disabled_account"
        const val REQUIRED_CAPTCHA = "required_captcha"
        const val RETRIES_EXCEEDED = "retries_exceeded"
        const val INVALID_OTP = "invalid_otp"
        const val EXPIRED_OTP = "expired_otp"
    }
}

/*
 * Holds the error codes the client compares server responses against, plus a fallback that pairs
 * an unknown-error code with a string resource. Every member lives on the companion object, so
 * callers read them without creating an instance. Most codes are Strings, some textual and some
 * numeric, while the unknown-error code is an Int.
 */
package com.brarilia.oauth2.model

import com.brarilia.common.R

class ResponseErrorCode {
    companion object {

        /**
         * Int.MIN_VALUE marks an error with no known mapping, and it is an Int, unlike the String
         * codes below.
         */
        const val ResponseErrorUnknown = Int.MIN_VALUE
        /**
         * The first element is the code and the second is the id of the message string resource.
         */
        private val UnknownBackendError = Pair(ResponseErrorUnknown, R.string.backend_unknown_error)
        @JvmStatic
        fun getUnknownBackendError() = UnknownBackendError

        const val ReponseCodeAppInstancePending = "appInstance_already_pending"
        const val ResponseCodeEmailAlreadyExist = "21111"
        const val ResponseCodeInvalidCredentials = "invalid_credentials"
        const val ResponseCodeAppInstanceAlreadyExist = "appInstance_already_exist"
        const val ResponseCodeDisabledAccount = "disabled_account"
        const val ResponseCodeExpiredToken = "expired_token"
        const val ResponseCodeInvalidOtp = "invalid_otp"
        /**
         * Holds the same text as ResponseCodeInvalidOtp, so comparing against either matches the
         * same server value.
         */
        const val MessageInvalidOtp = "invalid_otp"
        const val ResponseCodeExpiredOtp = "expired_otp"
        const val ResponseCodeRetriesExceeded = "retries_exceeded"
        const val ResponseCodePasswordComplexityIsLow = "911"
        const val ResponseCodeRequiredCaptcha = "required_captcha"

        const val ResponseError1204 = "1204"
        const val ResponseError1005 = "1005"
        const val ResponseError409 = "409"
        const val ResponseError1203 = "1203"
        const val ResponseError401 = "401"
        const val ResponseError1101 = "1101"
        const val ResponseError400 = "400"
        const val ResponseError500 = "500"

        const val ResponseCodeGooglePurchaseExpired = "21447"
        const val ResponseCodeInvalidPurchase = "21410"
        const val ResponseCodePurchaseAlreadyAssociated = "21445"
    }
}

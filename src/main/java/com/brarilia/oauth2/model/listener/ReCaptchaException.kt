package com.brarilia.oauth2.model.listener

import androidx.annotation.IntDef
import com.brarilia.oauth2.model.ResponseErrorCode
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNetStatusCodes

/**
 * The error codes ReCaptchaListener.onCaptchaError may receive: SafetyNet's status codes for a
 * failed reCAPTCHA, or ResponseErrorUnknown for a failure without one.
 */
@IntDef(
    CommonStatusCodes.NETWORK_ERROR,
    CommonStatusCodes.TIMEOUT,
    CommonStatusCodes.ERROR,
    CommonStatusCodes.API_NOT_CONNECTED,
    CommonStatusCodes.DEVELOPER_ERROR,
    SafetyNetStatusCodes.RECAPTCHA_INVALID_SITEKEY,
    SafetyNetStatusCodes.RECAPTCHA_INVALID_KEYTYPE,
    SafetyNetStatusCodes.RECAPTCHA_INVALID_PACKAGE_NAME,
    SafetyNetStatusCodes.UNSUPPORTED_SDK_VERSION,
    ResponseErrorCode.ResponseErrorUnknown
)
@Retention(AnnotationRetention.SOURCE)
annotation class ReCaptchaException

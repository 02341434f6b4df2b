/*
 * Reports a captcha result as a nullable token or an integer error code.
 */
package com.brarilia.oauth2.model.listener

interface ReCaptchaListener {

    fun onCaptchaSuccess(token: String?)

    @ReCaptchaException
    fun onCaptchaError(captchaError: Int)
}

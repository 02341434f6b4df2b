// Stand-in for reCAPTCHA Enterprise's com.google.android.recaptcha.RecaptchaClient (the reCAPTCHA
// client and its service are not served): execute answers a token made from the site key, the
// action and the time, or a failure when the client was set up without a site key.
package com.google.android.recaptcha

import android.util.Base64

class RecaptchaClient internal constructor(private val packageName: String, private val siteKey: String) {
    suspend fun execute(action: RecaptchaAction): Result<String> {
        if (siteKey.isBlank()) {
            return Result.failure(IllegalStateException("reCAPTCHA client is not set up: no site key"))
        }
        val claims = "$siteKey|$packageName|${action.action}|${System.currentTimeMillis()}"
        return Result.success(Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
    }
}

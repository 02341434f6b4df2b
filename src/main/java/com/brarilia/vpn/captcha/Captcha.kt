/*
 * Runs a reCAPTCHA LOGIN action through the application's shared client and always answers through
 * the callback: the token on success, an empty string on failure.
 */
package com.brarilia.vpn.captcha

import android.util.Log
import com.brarilia.vpn.Application
import com.google.android.recaptcha.RecaptchaAction

class Captcha {

    private val TAG = "ReCaptchaController"

    suspend fun verifyWithRecaptcha(app: Application, callback: (String) -> Unit) {
        app.recaptchaClient
            .execute(RecaptchaAction.LOGIN)
            .onSuccess { token ->
                Log.d(TAG, "Captcha success")
                callback(token)
            }
            .onFailure { exception ->
                callback("")
                Log.e(TAG, "Failed to execute LOGIN: ${exception.message}")
            }
    }
}

// Stand-in for reCAPTCHA Enterprise's com.google.android.recaptcha.Recaptcha (the reCAPTCHA client
// and its service are not served): gives the app a client for its site key.
package com.google.android.recaptcha

import android.app.Application

object Recaptcha {
    @JvmStatic
    fun getClient(application: Application, siteKey: String): RecaptchaClient =
        RecaptchaClient(application.packageName, siteKey)
}

// Stand-in for reCAPTCHA Enterprise's com.google.android.recaptcha.RecaptchaAction (the
// reCAPTCHA client and its service are not served): the name of the action a token is asked for.
package com.google.android.recaptcha

class RecaptchaAction private constructor(val action: String) {
    override fun toString(): String = action

    companion object {
        @JvmField
        val LOGIN = RecaptchaAction("login")
    }
}

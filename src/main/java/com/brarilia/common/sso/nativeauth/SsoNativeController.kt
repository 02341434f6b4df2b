/*
 * Wraps an OAuthController, passing itself as listener, and turns authentication, user creation
 * and captcha callbacks into event bus posts. A successful captcha check only stores its token,
 * and each later login call forwards that token as it stands at that moment. User creation
 * failures are mapped from HTTP status and backend code to specific error codes, falling back to
 * an unknown backend error.
 */
package com.brarilia.common.sso.nativeauth

import android.content.Context
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.ReCaptchaController
import com.brarilia.oauth2.model.ResponseErrorCode
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import de.greenrobot.event.EventBus
import org.json.JSONObject

/**
 * Starts OAuth native login/registration and provides results asynchronously through Event
 * Bus.
 *
 * 1. If login/register succeeds or fails an OAuthResult event will be sent.
 * 2. If captcha verification fails an OAuthCaptchaError event will be sent.
 * 3. If user creation fails an OAuthCreateUserError event will be sent.
 */
class SsoNativeController(myDataHolder: OAuthDataHolder) : AuthenticationListener, UserCreationListener, ReCaptchaListener {
    private var oAuthController: OAuthController = OAuthController(myDataHolder)
    private var email: String? = null
    private var password: String? = null
    /**
     * Replaced by onCaptchaSuccess, possibly with null; login reads it when called, so verifying a
     * captcha afterwards does not change a login already sent.
     */
    private var captchaToken: String? = ""

    fun login(email: String, password: String, isDeviceTablet: Boolean, trustedTokenListener: TrustedTokenListener) {
        Log.d(TAG, "Login with email $email")
        this.email = email
        this.password = password

        // The controller passes itself for two listener parameters, so outcomes return through its
        // own callbacks and are reposted as events.
        oAuthController.loginEmail(email, password, null, false, captchaToken, isDeviceTablet, this, this, trustedTokenListener)
    }

    fun register(email: String, password: String, anonymousUser: User, isDeviceTablet: Boolean) {
        Log.d(TAG, "Register with email $email")
        this.email = email
        this.password = password

        oAuthController.register(email, password, anonymousUser, isDeviceTablet, this, this)
    }

    fun captcha(context: Context, token: String) {
        // A fresh ReCaptchaController is used per call; the result comes back through
        // onCaptchaSuccess or onCaptchaError.
        ReCaptchaController().verifyWithRecaptcha(context, token, this)
    }

    fun loginWithGoogleOrFacebook(token: String, grantType: String, isDeviceTablet: Boolean, trustedTokenListener: TrustedTokenListener) {
        // Unlike login, no captcha token is forwarded here.
        oAuthController.loginWithFbOrGoogle(token, grantType, null, false, isDeviceTablet, this, this, trustedTokenListener)
    }

    /* AuthenticationListener, UserCreationListener */

    override fun onAuthSuccess() {
        Log.i(TAG, "onAuthSuccess")
        EventBus.getDefault().post(OAuthResult(true))
    }

    override fun onAuthError(error: VolleyError) {
        Log.i(TAG, "onAuthError")
        EventBus.getDefault().post(OAuthResult(false, error))
    }

    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
        // Success posts nothing; only user creation failures produce an event.
        Log.i(TAG, "onUserCreationSuccess")
    }

    override fun onUserCreationError(error: VolleyError?) {
        Log.e(TAG, "onUserCreationError")
        // Set only when a known status and code pair matches; for example 409 with 21111 posts the
        // already-exists code, while 409 with another code, or a null error, reaches the fallback
        // below.
        var executeOk = false
        if (error != null) {
            // Indices follow parseError's result: 0 response body, 1 status code, 2 backend error code.
            val errorInfoArray = OAuthApiUtils.parseError(error)
            val responseBody = errorInfoArray[0]
            val responseStatus = errorInfoArray[1]
            val responseCode = errorInfoArray[2]
            Log.e(TAG, "onUserCreationError executeOnError $responseBody")
            when (responseStatus) {
                "409" -> {
                    // Status and code are compared as strings, so they must match parseError's
                    // text exactly.
                    if (responseCode == "21111") {
                        executeOk = true
                        Log.d(TAG, "onUserCreationError, User Exist")
                        EventBus.getDefault().post(OAuthCreateUserError(SsoOtpActivity.CREATE_USER_ALREADY_EXIST_ERROR_CODE))
                    }
                }
                "400" -> {
                    // means that the password is insecure
                    if (responseCode == "911") {
                        executeOk = true
                        Log.d(TAG, "onUserCreationError, Password Complexity is low")
                        EventBus.getDefault().post(OAuthCreateUserError(SsoOtpActivity.CREATE_USER_PASSWORD_COMPLEXITY_IS_LOW))
                    }
                }
            }
        }

        if (!executeOk) {
            // Takes the first element of the unknown backend error pair as the code.
            EventBus.getDefault().post(OAuthCreateUserError(ResponseErrorCode.getUnknownBackendError().first))
        }
    }

    /* ReCaptchaListener */

    override fun onCaptchaSuccess(token: String?) {
        Log.d(TAG, "onCaptchaSuccess")
        // No event is posted; the token only affects later login calls.
        captchaToken = token
    }

    override fun onCaptchaError(captchaError: Int) {
        Log.e(TAG, "onCaptchaError - $captchaError")
        // The captcha error code is passed through unchanged.
        EventBus.getDefault().post(OAuthCaptchaError(captchaError))
    }

    companion object {
        private const val TAG = "SsoNativeController"
    }
}

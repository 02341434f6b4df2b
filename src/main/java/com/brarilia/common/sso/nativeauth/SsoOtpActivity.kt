/*
 * Runs the one-time-code step of a sign-in. newInstanceForResult launches it with the original
 * credentials or social token, and onCreate needs the static data-holder callback to be set first
 * so it can build its OAuthController. A submitted code goes back through login2FA using whichever
 * credential is present, and the controller reports back through the three listener interfaces
 * this activity implements. Code errors that the user can recover from are shown inline and keep
 * the screen open; every other outcome finishes it with RESULT_OK and an outcome number in
 * EXTRA_RETURNED_CODE. A shared-preferences timestamp rate-limits code resends, and
 * codeResendRequestIssued ties the resend button to the next reply.
 */
package com.brarilia.common.sso.nativeauth

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.android.volley.VolleyError
import com.brarilia.common.R
import com.brarilia.common.utils.DeviceInfo
import com.brarilia.common.utils.PersistenceSharedPreferencesUtil
import com.brarilia.common.utils.ProgressDialogUtil
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.OAuthApiUtils

import de.keyboardsurfer.android.widget.crouton.Configuration
import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_otp.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.json.JSONObject

/**
 * Activity used for managing login by means of otp sms validation.
 */
class SsoOtpActivity : AppCompatActivity(), AnkoLogger, AuthenticationListener, UserCreationListener, TrustedTokenListener {

    /**
     * phoneNumberEnding fills the description text. errorCode is the error that caused this
     * launch, and initView applies it once.
     */
    private var phoneNumberEnding: String? = null
    private var errorCode: String? = null

    /**
     * Credentials default to empty strings rather than null, so login2FA can choose the login path
     * with plain emptiness checks.
     */
    private var email = ""
    private var password = ""
    private var facebookToken = ""
    private var googleToken = ""

    private lateinit var oAuthController: OAuthController
    private var progressDialogUtil: ProgressDialogUtil? = null
    /**
     * Set when a resend is issued and cleared by the next reply through onRequestCompleted. While
     * set, an invalid_otp reply is not shown inline.
     */
    private var codeResendRequestIssued: Boolean = false
    /**
     * When false, the trust checkbox is GONE, but its isChecked value is still sent with every
     * request.
     */
    private var displayTrustingDeviceOption: Boolean = false

    /**
     * Supplies the OAuthDataHolder that onCreate passes to OAuthController. The activity reads it
     * through the static field set by setDataHolderCallback.
     */
    interface OauthDataHolderCallback {
        val clientDataHolder: OAuthDataHolder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        // The callback lives in the companion object, so it must be set before launch. If it is
        // missing, nothing can be built and the activity closes without calling setResult.
        val callback = SsoOtpActivity.clientDataHolderCallback
        if (callback == null) {
            Log.e(TAG, "something went wrong!")
            finish()
            return
        }

        val clientDataHolder = callback.clientDataHolder

        // With no extras at all, the strings stay empty, both nullable fields stay null and the
        // trust option stays hidden.
        intent.extras?.let {
            phoneNumberEnding = it.getString(EXTRA_PHONE_NUMBER)
            email = it.getString(EXTRA_EMAIL, "")
            password = it.getString(EXTRA_PASSWORD, "")
            facebookToken = it.getString(EXTRA_FACEBOOK_TOKEN, "")
            googleToken = it.getString(EXTRA_GOOGLE_TOKEN, "")
            errorCode = it.getString(EXTRA_ERROR_CODE)
            displayTrustingDeviceOption = it.getBoolean(EXTRA_DEVICE_TRUST)
        }

        progressDialogUtil = ProgressDialogUtil(this)
        // The controller must exist before initView, because the listeners it attaches call into
        // it.
        oAuthController = OAuthController(clientDataHolder)

        initView()
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the progress dialog whenever the activity leaves the foreground, so it doesn't
        // stay stuck across pause; a pending resend stays pending until its reply arrives.
        progressDialogUtil?.dismiss()
        Crouton.cancelAllCroutons()
    }

    private fun initView() {
        // Shows the launch error inline, so the user sees why a code is needed again.
        if (errorCode == "invalid_otp") {
            showWrongCode()
        } else if (errorCode == "expired_otp") {
            showExpiredCode()
        }

        textViewOtpError.visibility = View.INVISIBLE
        textViewOtpDescription.text = String.format(getString(R.string.otpPhoneEnding), phoneNumberEnding)
        buttonContinueOtp.setOnClickListener { login(editTextOtp.text.toString()) }

        editTextOtp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Hides the error once the field has any text. Clearing the field does not bring the
            // error back.
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(s)) {
                    textViewOtpError.visibility = View.INVISIBLE
                }
            }

        })
        // Only IME_ACTION_NEXT submits, but returning true consumes every editor action, so other
        // keys never get their default handling.
        editTextOtp.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                login(v.text.toString())
            }
            true
        })
        checkboxTrustDevice.visibility = if (!displayTrustingDeviceOption) View.GONE else View.VISIBLE
        resendCode.paintFlags = resendCode.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        resendCode.setOnClickListener() {
            tryResendOtpCode()
        }
    }

    /**
     * Rate-limits a code resend using the timestamp that showError stores when the server reports
     * retries_exceeded.
     */
    private fun tryResendOtpCode() {
        Crouton.cancelAllCroutons()

        val retriesTimestamp = SharedPreferencesUtilities
                .getLong(this, PREF_OTP_RETRIES_EXCEEDED_TS)
        val timeSinceBlocked = System.currentTimeMillis() - retriesTimestamp

        // toMinutes truncates. Blocked 3 min 40 s ago gives 10 - 3 = 7 minutes left. At 9 min 59 s
        // it gives 1, so the user is still blocked; only at 10 full minutes does it reach 0 and
        // allow a resend. A stored 0 gives a huge elapsed time and a negative result.
        val minutesLeftToWait = BLOCKED_OTP_RETRIES_TIMEOUT -
                TimeUnit.MILLISECONDS.toMinutes(timeSinceBlocked)

        if (minutesLeftToWait > 0) {
            showCodeResentLimitExceeded(minutesLeftToWait.toInt())
        } else {
            // Sets the flag and disables the button before sending the request, so the reply
            // handlers see the resend state and a second click cannot send another request while
            // this one is in flight.
            codeResendRequestIssued = true
            resendCode.isEnabled = false
            // Requests a fresh code by repeating the email login with a null code. The reply
            // arrives through the same listener callbacks as a code submission.
            oAuthController.loginEmail(email, password, null,
                    checkboxTrustDevice.isChecked, null,
                    DeviceInfo.isTablet(this), this, this, this)
            // The confirmation is shown as soon as the request is issued, not when its reply
            // arrives.
            showCodeSentCrouton()
        }
    }

    private fun showCodeSentCrouton() {
        val imgHeight = resources.getDimensionPixelSize(R.dimen.default_crouton_size)
        val message = getString(R.string.otp_code_requested)
        showCrouton(message, imgHeight, R.color.white_text_color, R.color.lightGrey)
    }

    /**
     * The default of 10 fits the case where the block has just been reported and showError has
     * just stored a fresh timestamp.
     */
    private fun showCodeResentLimitExceeded(minutesLeftToWait: Int = BLOCKED_OTP_RETRIES_TIMEOUT) {
        val message = getString(R.string.txt_otp_error_retries_exceeded, minutesLeftToWait)
        showCrouton(message, resources.getDimensionPixelSize(R.dimen.double_crouton_size),
                R.color.white_text_color, R.color.error_text_gentle_red)
    }

    /**
     * Builds a crouton from colour resource ids. CROUTON_SHOW_DURATION is 2000 ms, narrowed to Int
     * for the builder.
     */
    private fun showCrouton(message: String, height: Int, textColorRes: Int, backgroundColorRes: Int) {
        val configuration = Configuration.Builder()
                .setDuration(CROUTON_SHOW_DURATION.toInt())
                .build()
        val style = Style.Builder()
                .setBackgroundColorValue(ResourcesCompat.getColor(resources, backgroundColorRes, null))
                .setGravity(Gravity.CENTER_HORIZONTAL)
                .setConfiguration(configuration)
                .setHeight(height)
                .setTextColorValue(ResourcesCompat.getColor(resources, textColorRes, null))
                .build()
        Crouton.makeText(this, message, style).show()
    }


    /** Called when the user submits the otp code  */
    fun login(otp: String) {
        // An empty code shows the inline error and sends no request, so no progress dialog opens.
        if (TextUtils.isEmpty(otp)) {
            showEmptyCode()
        } else {
            // The dialog stays up until onRequestCompleted or onPause dismisses it.
            progressDialogUtil?.show(getString(R.string.QueryingInformationFromServer))
            login2FA(otp, checkboxTrustDevice.isChecked)
        }
    }

    private fun showEmptyCode() {
        Log.d(TAG, "showEmptyCode")
        editTextOtp.setText("")
        textViewOtpError.visibility = View.VISIBLE
        textViewOtpError.text = getString(R.string.txt_otp_error_empty_code)
    }

    private fun showWrongCode() {
        Log.d(TAG, "showWrongCode")
        editTextOtp.setText("")
        textViewOtpError.visibility = View.VISIBLE
        textViewOtpError.text = getString(R.string.txt_otp_error_wrong_code)
    }

    private fun showExpiredCode() {
        Log.d(TAG, "showExpiredCode")
        editTextOtp.setText("")
        textViewOtpError.visibility = View.VISIBLE
        textViewOtpError.text = getString(R.string.txt_otp_error_expired_code)
    }

    private fun showUnknownError() {
        Log.d(TAG, "showUnknownError")
        editTextOtp.setText("")
        textViewOtpError.visibility = View.VISIBLE
        textViewOtpError.text = getString(R.string.txt_otp_generic_message)
    }

    /**
     * Maps server error titles to inline messages. Any title not listed falls back to the generic
     * message.
     */
    private fun showError(error: String) {
        when (error) {
            "invalid_otp" -> showWrongCode()
            "expired_otp" -> showExpiredCode()
            "retries_exceeded" -> {
                // Records when the block started so tryResendOtpCode can count down from it.
                SharedPreferencesUtilities
                        .putLong(this, PREF_OTP_RETRIES_EXCEEDED_TS, System.currentTimeMillis())
                showCodeResentLimitExceeded()
            }
            else -> showUnknownError()
        }

    }

    /**
     * Every reply handler except onTrustedToken* calls this, so the dialog closes and a pending
     * resend button is re-enabled whatever the outcome.
     */
    private fun onRequestCompleted() {
        progressDialogUtil?.dismiss()
        enableResendCodeFeature()
    }

    /**
     * Precedence is Facebook token, then Google token, then email with password. Only the first
     * non-empty credential is used, together with the typed code.
     */
    private fun login2FA(otp: String, isDeviceTrusted: Boolean) {
        val isTablet = DeviceInfo.isTablet(this)
        if (facebookToken.isNotEmpty()) {
            Log.d(TAG, "login2FA facebook")
            oAuthController.loginWithFbOrGoogle(facebookToken, "fb_auth",
                    otp, isDeviceTrusted, isTablet, this, this, this)
        } else if (googleToken.isNotEmpty()) {
            Log.d(TAG, "login2FA google")
            oAuthController.loginWithFbOrGoogle(googleToken, "gg_auth",
                    otp, isDeviceTrusted, isTablet, this, this, this)
        } else if (email.isNotEmpty() && password.isNotEmpty()) {
            Log.d(TAG, "login2FA email: $email")
            oAuthController.loginEmail(email, password, otp, isDeviceTrusted, null,
                    isTablet, this, this, this)
        } else {
            // With no usable credential, the activity finishes with RESULT_OK but no data intent,
            // so the caller finds no EXTRA_RETURNED_CODE.
            Toast.makeText(this, R.string.txt_otp_generic_message, Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK, null)
            finish()
        }
    }

    /**
     * AuthenticationListener
     */
    override fun onAuthSuccess() {
        info { "onAuthSuccess" }
        onRequestCompleted()
        // Resets the block timestamp to 0, so the next tryResendOtpCode sees a huge elapsed time
        // and allows a resend at once.
        SharedPreferencesUtilities.putLong(this, PREF_OTP_RETRIES_EXCEEDED_TS, 0)
        val intent = Intent()
        intent.putExtra(EXTRA_RETURNED_CODE, AUTH_OK)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun enableResendCodeFeature() {
        // Re-enables the button only if this screen issued the resend, and clears the flag in the
        // same step.
        if (codeResendRequestIssued) {
            resendCode.isEnabled = true
            codeResendRequestIssued = false
        }
    }

    /**
     * Sorts a failed login by HTTP status and error title into an inline message or a finished
     * result.
     */
    override fun onAuthError(error: VolleyError) {
        info { "onAuthError" }

        val statusCode: Int
        val intent = Intent()
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode
        } else {
            Log.e(TAG, "networkResponse is null")
            intent.putExtra(EXTRA_RETURNED_CODE, AUTH_ERROR_CODE)
            setResult(Activity.RESULT_OK, intent)
            finish()
            // With no network response, statusCode becomes Int.MIN_VALUE. That sends control to
            // the non-401 branch, which writes AUTH_ERROR_CODE again along with this status and
            // the parsed title.
            statusCode = Int.MIN_VALUE
        }

        // Index 0 of the parsed error holds the response body, 1 the description and 2 the title
        // that drives the branches below.
        val errorMessage = OAuthApiUtils.parseError(error)
        val responseBody = errorMessage[0]
        val errorDescription = errorMessage[1]
        val errorTitle = errorMessage[2]

        Log.e(TAG, "onAuthError errorTitle " + errorTitle + " errorDescription " + errorDescription +
                " responseBody" + responseBody)

        // On 401, three titles keep the screen open with an inline message. invalid_credentials,
        // expired_token and any other title finish with their own result code.
        if (statusCode == 401) {
            when (errorTitle) {
                "retries_exceeded" -> {
                    Log.e(TAG, "ResponseCodeRetriesExceeded")
                    val phoneNumberEndingParsed = OAuthApiUtils.parseOtpNumber(error)
                    Log.e(TAG, "Parsed OTP phoneNumberEnding is " + (phoneNumberEndingParsed ?: ""))
                    showError("retries_exceeded")
                }
                "invalid_otp" -> {
                    Log.e(TAG, "Invalid OTP")
                    val phoneNumberEndingParsed = OAuthApiUtils.parseOtpNumber(error)
                    Log.d(TAG, "Parsed OTP phoneNumberEnding is " + (phoneNumberEndingParsed ?: ""))
                    // While a resend is in flight, an invalid_otp reply does not clear the field
                    // or show the wrong-code message.
                    if (!codeResendRequestIssued) {
                        showError("invalid_otp")
                    }
                }
                "expired_otp" -> {
                    Log.e(TAG, "ResponseCodeExpiredOtp")
                    val phoneNumberEndingParsed = OAuthApiUtils.parseOtpNumber(error)
                    Log.e(TAG, "Parsed OTP phoneNumberEnding is " + (phoneNumberEndingParsed ?: ""))
                    showError("expired_otp")
                }
                "invalid_credentials" -> {
                    Log.e(TAG, "ResponseCodeInvalidCredentials")
                    intent.putExtra(EXTRA_RETURNED_CODE, INVALID_CREDENTIALS)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                "expired_token" -> {
                    Log.e(TAG, "token has been expired")
                    intent.putExtra(EXTRA_RETURNED_CODE, TOKEN_EXPIRED)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                else -> {
                    intent.putExtra(EXTRA_RETURNED_CODE, UNKNOWN_ERROR)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        } else {
            info { "handle otp response in AuthActivity, return now" }
            intent.putExtra(EXTRA_RETURNED_CODE, AUTH_ERROR_CODE)
            intent.putExtra(EXTRA_ERROR_STATUS_CODE, statusCode)
            intent.putExtra(EXTRA_ERROR_TITLE, errorTitle)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // Runs on every branch, including those that already called finish, so the dialog is
        // always dismissed.
        onRequestCompleted()
    }

    /**
     * UserCreationListener
     */

    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
        info { "onUserCreationSuccess" }
        onRequestCompleted()
    }

    /**
     * A null error still finishes with RESULT_OK, but the intent carries no EXTRA_RETURNED_CODE.
     */
    override fun onUserCreationError(error: VolleyError?) {
        val intent = Intent()
        error?.let {
            val errorMessage = OAuthApiUtils.parseError(error)
            val responseBody = errorMessage[0]
            val responseStatus = errorMessage[1]
            val responseCode = errorMessage[2]

            val statusCode = error.networkResponse?.statusCode
            Log.d(TAG, "onUserCreationError status $responseStatus code $responseCode responseBody$responseBody")
            // Only a 409 with that exact response code maps to
            // CREATE_USER_ALREADY_EXIST_ERROR_CODE. Any other 409 or status maps to
            // CREATE_USER_UNKNOWN_ERROR.
            if (statusCode == 409) {
                if (responseCode == "21111") {
                    Log.d(TAG, "onUserCreationError, User Exist")
                    intent.putExtra(EXTRA_RETURNED_CODE, CREATE_USER_ALREADY_EXIST_ERROR_CODE)
                } else {
                    intent.putExtra(EXTRA_RETURNED_CODE, CREATE_USER_UNKNOWN_ERROR)
                }
            } else {
                intent.putExtra(EXTRA_RETURNED_CODE, CREATE_USER_UNKNOWN_ERROR)
            }
        }
        onRequestCompleted()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * TrustedTokenListener
     */
    override fun onTrustedTokenReceived(token: String) {
        // Stores the trusted token in persistent preferences keyed by email.
        // onTrustedTokenRetrieved reads it back with the same key, so each email keeps its own
        // token.
        PersistenceSharedPreferencesUtil.putString(this, email, token)
    }

    override fun onTrustedTokenRetrieved(): String? = PersistenceSharedPreferencesUtil.getString(this, email)

    companion object {
        val TAG: String = SsoOtpActivity::class.java.simpleName

        // The activity always finishes with RESULT_OK, and callers tell outcomes apart by the
        // number 43 to 50 stored under EXTRA_RETURNED_CODE.
        const val EXTRA_RETURNED_CODE = "extra_code"
        const val EXTRA_ERROR_STATUS_CODE = "extra_status_code"
        const val EXTRA_ERROR_TITLE = "extra_title"
        const val AUTH_OK = 43
        const val AUTH_ERROR_CODE = 44
        const val CREATE_USER_ALREADY_EXIST_ERROR_CODE = 45
        const val CREATE_USER_UNKNOWN_ERROR = 46
        const val CREATE_USER_PASSWORD_COMPLEXITY_IS_LOW = 47
        const val TOKEN_EXPIRED = 48
        const val INVALID_CREDENTIALS = 49
        const val UNKNOWN_ERROR = 50
        const val EXTRA_PHONE_NUMBER = "extra_phone_number"
        const val EXTRA_ERROR_CODE = "extra_error_code"
        const val EXTRA_EMAIL = "extra_email"
        const val EXTRA_PASSWORD = "extra_password"
        const val EXTRA_FACEBOOK_TOKEN = "extra_facebook_token"
        const val EXTRA_GOOGLE_TOKEN = "extra_google_token"
        const val EXTRA_DEVICE_TRUST = "extra_device_trust"

        val CROUTON_SHOW_DURATION = TimeUnit.SECONDS.toMillis(2)
        const val PREF_OTP_RETRIES_EXCEEDED_TS = "pref_otp_retries_exceeded"
        // Length of the resend block in minutes, compared against truncated elapsed minutes in
        // tryResendOtpCode.
        val BLOCKED_OTP_RETRIES_TIMEOUT = 10

        // Static, so one setting serves every later instance until it is replaced.
        private var clientDataHolderCallback: OauthDataHolderCallback? = null

        // Packs all arguments into the extras that onCreate reads back.
        // displayTrustingDeviceOption defaults to false, which hides the trust checkbox.
        fun newInstanceForResult(context: Activity, requestCode: Int, error: String, phoneNumber: String,
                                 email: String, password: String, facebookToken: String, googleToken: String,
                                 displayTrustingDeviceOption: Boolean = false) {
            val intent = Intent(context, SsoOtpActivity::class.java)
            intent.putExtra(EXTRA_ERROR_CODE, error)
            intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
            intent.putExtra(EXTRA_EMAIL, email)
            intent.putExtra(EXTRA_PASSWORD, password)
            intent.putExtra(EXTRA_FACEBOOK_TOKEN, facebookToken)
            intent.putExtra(EXTRA_GOOGLE_TOKEN, googleToken)
            intent.putExtra(EXTRA_DEVICE_TRUST, displayTrustingDeviceOption)
            context.startActivityForResult(intent, requestCode)
        }

        fun setDataHolderCallback(callback: OauthDataHolderCallback) {
            clientDataHolderCallback = callback
        }

    }
}

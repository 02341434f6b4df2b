package com.brarilia.common.sso

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brarilia.common.R
import com.brarilia.common.sso.nativeauth.SsoOtpActivity
import com.brarilia.common.utils.ProgressDialogUtil
import com.brarilia.common.utils.validation.EmailConstraintChecker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

/**
 * The sign-in screen SSOActivity shows: e-mail login and registration, Google and Facebook sign-in
 * and password recovery. Each sign-in runs through Authenticator and ends in the activity's
 * SSOContract. When the server asks for the one-time code it sent by SMS, the code field appears
 * and its button repeats the sign-in with the code. Results may arrive on a background thread, so
 * the members that touch views post to the UI thread.
 */
class SSOFragment : Fragment() {

    enum class AuthMethod { NONE, EMAIL, GOOGLE, FACEBOOK }

    /** The form shown: login, or registration with the name field. */
    enum class AuthType { LOGIN, REGISTER }

    /**
     * What the app sets up: the server client id Google's id token is asked for, and the read
     * permissions asked of Facebook.
     */
    class Config(val googleClientId: String, val facebookPermissions: List<String> = listOf("public_profile", "email"))

    lateinit var ssoContract: SSOContract
    val authenticator = Authenticator()
    var authMethod = AuthMethod.NONE
    var authType = AuthType.LOGIN

    /** The Google id token or Facebook access token of the current social sign-in. */
    var token: String? = null

    private val callbackManager = CallbackManager.Factory.create()
    private var progressDialog: ProgressDialogUtil? = null

    val userFullName: String get() = text(R.id.editTextName).trim()
    val userEmail: String get() = text(R.id.editTextEmail).trim()
    val userPassword: String get() = text(R.id.editTextPassword)
    val otpCode: String get() = text(R.id.editTextOtpCode).trim()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ssoContract = context as SSOContract
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sso, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressDialog = ProgressDialogUtil(requireContext())
        bind(R.id.buttonLogin, SetupActionsLoginIfValidCallback(this))
        bind(R.id.buttonRegister) { authMethod = AuthMethod.EMAIL; SetupActionsRegisterCallback(this)() }
        bind(R.id.buttonGoogle, SetupActionsGoogleCallback(this))
        bind(R.id.buttonFacebook, SetupActionsFacebookCallback(this))
        bind(R.id.textForgotPassword, SetupActionsPasswordRecoveryCallback(this))
        bind(R.id.buttonContinueOtp, SetupActionsOtpCallback(this))
        bind(R.id.textSwitchAuthType) { showAuthType(if (authType == AuthType.LOGIN) AuthType.REGISTER else AuthType.LOGIN) }
        // The keyboard's Go action signs in as typed; the server judges the fields.
        find<TextView>(R.id.editTextPassword).setOnEditorActionListener { _, _, _ ->
            SetupActionsLoginCallback(this)()
            true
        }
    }

    /**
     * Back first leaves the code step, then the registration form; false when there is neither,
     * so the activity handles it.
     */
    fun onBackPressed(): Boolean = when {
        view?.findViewById<View>(R.id.layoutOtp)?.visibility == View.VISIBLE -> { showOtp(null); true }
        authType == AuthType.REGISTER -> { showAuthType(AuthType.LOGIN); true }
        else -> false
    }

    fun performLogin(otpCode: String? = null) {
        authMethod = AuthMethod.EMAIL
        begin()
        authenticator.performEmailLogin(userEmail, userPassword, otpCode = otpCode, callback = ::onAuthenticationResult)
    }

    fun performGoogleAuth(otpCode: String? = null) {
        authMethod = AuthMethod.GOOGLE
        begin()
        authenticator.performGoogleAuth(token.orEmpty(), otpCode = otpCode, callback = ::onAuthenticationResult)
    }

    fun performFacebookAuth(otpCode: String? = null) {
        authMethod = AuthMethod.FACEBOOK
        begin()
        authenticator.performFacebookAuth(token.orEmpty(), otpCode = otpCode, callback = ::onAuthenticationResult)
    }

    /** Google's sign-in screen answers in onActivityResult with the account and its id token. */
    fun startGoogleSignIn() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(ssoContract.getConfig().googleClientId)
            .requestEmail()
            .build()
        startActivityForResult(GoogleSignIn.getClient(requireActivity(), options).signInIntent, RC_GOOGLE_SIGN_IN)
    }

    /** Facebook's login answers through the callback with the access token. */
    fun startFacebookSignIn() {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                token = result.accessToken.token
                performFacebookAuth()
            }

            override fun onCancel() {}

            override fun onError(error: FacebookException) {
                showError(getString(R.string.fbc_request_error))
            }
        })
        LoginManager.getInstance().logInWithReadPermissions(requireActivity(), ssoContract.getConfig().facebookPermissions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // A failed or cancelled sign-in gives no token, which shows the request error.
            val tkn = try {
                GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)?.idToken
            } catch (e: ApiException) {
                null
            }
            onUi(HandleGoogleSignInResultCallback(tkn, this))
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun startPasswordRecovery() {
        ssoContract.onForgotPassword()
    }

    /** A valid e-mail address and a password; the first fault found is shown. */
    fun validateLoginFields(): Boolean = when {
        !EmailConstraintChecker.isValidEmailFormat(userEmail) -> refuse(R.string.sso_error_invalid_email)
        userPassword.isEmpty() -> refuse(R.string.sso_error_empty_password)
        else -> true
    }

    fun validateRegisterFields(): Boolean =
        if (userFullName.isEmpty()) refuse(R.string.sso_error_empty_name) else validateLoginFields()

    /**
     * Shows what went wrong; when the server asks for a one-time code, the code step appears with
     * the phone ending it sent the code to. The contract hears of the failure either way.
     */
    fun handleAuthenticationError(error: AuthenticatorResult.Error) {
        val connectError = error.connectError
        onUi {
            // No code sent yet: the server has just sent one, which is no error to show.
            val codeSent = otpCode.isNotEmpty()
            val otpRequested = connectError.code == Authenticator.INVALID_OTP || connectError.code == Authenticator.EXPIRED_OTP
            if (otpRequested) {
                showOtp(connectError.extraHeaders[Authenticator.HEADER_2FA_PHONE].orEmpty())
            }
            val message = when (connectError.code) {
                Authenticator.INVALID_OTP -> if (codeSent) getString(R.string.txt_otp_error_wrong_code) else null
                Authenticator.EXPIRED_OTP -> getString(R.string.txt_otp_error_expired_code)
                Authenticator.RETRIES_EXCEEDED -> getString(R.string.txt_otp_error_retries_exceeded, SsoOtpActivity.BLOCKED_OTP_RETRIES_TIMEOUT)
                Authenticator.INVALID_CREDENTIALS -> getString(R.string.sso_error_invalid_credentials)
                Authenticator.DISABLED_ACCOUNT -> getString(R.string.sso_error_disabled_account)
                Authenticator.EMAIL_ALREADY_EXISTS -> getString(R.string.sso_error_email_exists)
                Authenticator.PASSWORD_NOT_COMPLEX -> getString(R.string.sso_error_password_not_complex)
                Authenticator.REQUIRED_CAPTCHA -> getString(R.string.sso_error_captcha_required)
                else -> connectError.detail ?: getString(R.string.ErrorContactingApplicationServer)
            }
            if (message != null) showError(message) else hideError()
        }
        ssoContract.afterAuthenticationFailed(error)
    }

    fun showError(message: String) = onUi {
        find<TextView>(R.id.textError).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    fun showProgressDialog(message: String) = onUi { progressDialog?.show(message) }

    fun dismissProgressDialog() = onUi { progressDialog?.dismiss() }

    private fun begin() {
        hideError()
        showProgressDialog(getString(R.string.LoggingInToApplicationServer))
        ssoContract.afterAuthenticationBegin()
    }

    private fun onAuthenticationResult(result: AuthenticatorResult) {
        if (result is AuthenticatorResult.Success) {
            onUi { showOtp(null) }
            ssoContract.afterAuthenticationSuccessful(result.user)
        } else if (result is AuthenticatorResult.Error) {
            handleAuthenticationError(result)
        }
        dismissProgressDialog()
    }

    private fun refuse(message: Int): Boolean {
        showError(getString(message))
        return false
    }

    private fun hideError() = onUi { find<View>(R.id.textError).visibility = View.GONE }

    /** Shows the code step for phoneEnding, or hides it for null. */
    private fun showOtp(phoneEnding: String?) {
        find<View>(R.id.layoutOtp).visibility = if (phoneEnding == null) View.GONE else View.VISIBLE
        if (phoneEnding != null) {
            find<TextView>(R.id.textOtpDescription).text = getString(R.string.otpPhoneEnding, phoneEnding)
        }
        find<EditText>(R.id.editTextOtpCode).setText("")
    }

    private fun showAuthType(type: AuthType) {
        authType = type
        val register = type == AuthType.REGISTER
        find<View>(R.id.editTextName).visibility = if (register) View.VISIBLE else View.GONE
        find<View>(R.id.buttonRegister).visibility = if (register) View.VISIBLE else View.GONE
        find<View>(R.id.buttonLogin).visibility = if (register) View.GONE else View.VISIBLE
        find<TextView>(R.id.textSwitchAuthType).setText(if (register) R.string.sso_switch_to_login else R.string.sso_switch_to_register)
        hideError()
    }

    private fun bind(id: Int, action: () -> Unit) = find<View>(id).setOnClickListener { action() }

    private fun text(id: Int): String = find<TextView>(id).text.toString()

    private fun <T : View> find(id: Int): T = requireView().findViewById<T>(id)!!

    /** Runs block with this fragment on the UI thread, while it is still added. */
    private fun onUi(block: (SSOFragment) -> Unit) {
        activity?.runOnUiThread { if (isAdded) block(this) }
    }

    companion object {
        const val RC_GOOGLE_SIGN_IN = 9001
    }
}

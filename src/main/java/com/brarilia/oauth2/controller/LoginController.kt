/*
 * Runs the login flows against a shared OAuthDataHolder. Each login method needs
 * dataHolder.anonymousAccessToken to be set first, wraps it with OAuthApiUtils.getAuthorisation
 * and asks NetworkManager for a token. On success JsonParser.parseToken writes into dataHolder,
 * and the permanent access token read back from it is used to fetch the user and the device. Email
 * and Facebook/Google logins share LoginNetworkListener, which fetches the device only after the
 * user succeeds, while autoLogin starts both fetches together. Logout passes its tokens straight
 * through without touching dataHolder.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

class LoginController(
    val dataHolder: OAuthDataHolder
    ,val isDeviceTablet: Boolean? = null
) {

    private val TAG = "LoginController"

    /**
     * Shared success and error handler for the email and Facebook/Google logins, chaining trusted
     * token, token parsing, user fetch and device fetch in that order.
     */
    class LoginNetworkListener(
        private var dataHolder: OAuthDataHolder,
        var authenticationListener: AuthenticationListener,
        private var userCreationListener: UserCreationListener,
        private var trustedTokenListener: TrustedTokenListener?
    ) : NetworkResultListener {
        override fun executeOnSuccess(response: JSONObject) {
            // The trusted token is forwarded only when non-empty, and before the access token is
            // parsed.
            val trustedToken = JsonParser.parseTrustedToken(response)
            if (trustedToken.isNotEmpty()) {
                trustedTokenListener?.onTrustedTokenReceived(trustedToken)
            }
            // parseToken fills dataHolder, and the check below reads the permanent token back from
            // it, so this call must come first; if that token is null or empty, no listener is
            // called at all.
            JsonParser.parseToken(response, dataHolder)
            if (!dataHolder.permanentAccessToken.isNullOrEmpty()) {
                UserController(dataHolder.permanentAccessToken).fetchUser(object :
                    UserCreationListener {
                    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
                        // The user listener hears of success before the device fetch starts, and
                        // authentication success comes only once the device fetch also succeeds.
                        userCreationListener.onUserCreationSuccess()

                        DeviceController(
                            dataHolder.permanentAccessToken,
                            dataHolder
                        ).fetchDevice(object : DeviceCreationListener {
                            override fun onDeviceCreationSuccess() {
                                authenticationListener.onAuthSuccess()
                            }

                            override fun onDeviceCreationError(error: VolleyError?) {
                                // A null device error is dropped, so the authentication listener
                                // then gets no callback.
                                if (error != null) {
                                    authenticationListener.onAuthError(error)
                                }
                            }
                        })
                    }

                    override fun onUserCreationError(error: VolleyError?) {
                        // A failed user fetch is reported only to the user listener; the device is
                        // not fetched and the authentication listener is not told.
                        userCreationListener.onUserCreationError(error)
                    }
                }, dataHolder)
            }
        }

        override fun executeOnError(error: VolleyError) {
            // A failed token request goes to the authentication listener only; the user listener
            // is not called.
            authenticationListener.onAuthError(error)
        }
    }

    fun autoLogin(
        customLoginToken: String,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener
    ) {
        Log.d(TAG, "login with Custom Login Token")

        val anonymousToken = dataHolder.anonymousAccessToken
        // Precondition shared by every login method: the anonymous token must already be in
        // dataHolder, otherwise this throws to the caller before any request is made.
        if (TextUtils.isEmpty(anonymousToken)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        // This inline listener skips trusted token handling and does not chain the user and device
        // fetches.
        NetworkManager.fetchAutologinToken(
            OAuthApiUtils.getAuthorisation(anonymousToken),
            customLoginToken,
            object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    JsonParser.parseToken(response, dataHolder)
                    if (!dataHolder.permanentAccessToken.isNullOrEmpty()) {
                        // The user fetch and the device fetch start together here, so
                        // onAuthSuccess may arrive before or after the user fetch has finished.
                        UserController(dataHolder.permanentAccessToken).fetchUser(
                            userCreationListener, dataHolder
                        )

                        DeviceController(dataHolder.permanentAccessToken, dataHolder).fetchDevice(
                            object : DeviceCreationListener {
                                override fun onDeviceCreationSuccess() {
                                    authenticationListener.onAuthSuccess()
                                }

                                override fun onDeviceCreationError(error: VolleyError?) {
                                    if (error != null) {
                                        authenticationListener.onAuthError(error)
                                    }
                                }
                            })
                    }
                }

                override fun executeOnError(error: VolleyError) {
                    authenticationListener.onAuthError(error)
                }
            }
        )
    }

    /**
     * otp and captchaToken are optional and are sent as null when omitted.
     */
    fun loginWithEmailPassword(
        email: String,
        password: String,
        otp: String? = null,
        isDeviceTrusted: Boolean = false,
        captchaToken: String? = null,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener,
        trustedTokenListener: TrustedTokenListener? = null
    ) {
        Log.d(TAG, "loginWithEmailPassword email $email")

        val anonymousToken = dataHolder.anonymousAccessToken
        if (TextUtils.isEmpty(anonymousToken)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        NetworkManager.fetchEmailLoginToken(
            OAuthApiUtils.getAuthorisation(anonymousToken)
            , email
            , password
            , otp
            , trustedTokenListener?.onTrustedTokenRetrieved()
            , isDeviceTrusted
            , captchaToken
            , LoginNetworkListener(dataHolder, authenticationListener, userCreationListener, trustedTokenListener)
        )
    }

    fun loginWithFbOrGoogle(
        authToken: String,
        grantType: String,
        otp: String?,
        isDeviceTrusted: Boolean,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener,
        trustedTokenListener: TrustedTokenListener?
    ) {
        Log.i(TAG, "loginWithFbOrGoogle grant_type=$grantType")

        val anonymousToken = dataHolder.anonymousAccessToken
        if (TextUtils.isEmpty(anonymousToken)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        // Same flow as the email login, with grantType choosing the provider grant for authToken.
        NetworkManager.fetchLoginWithFbOrGoogleToken(
            OAuthApiUtils.getAuthorisation(anonymousToken),
            authToken,
            trustedTokenListener?.onTrustedTokenRetrieved(),
            grantType,
            otp,
            isDeviceTrusted,
            LoginNetworkListener(dataHolder, authenticationListener, userCreationListener, trustedTokenListener)
        )
    }

    /**
     * Unlike the login methods, this makes no anonymous token check and leaves dataHolder
     * unchanged; the tokens are passed as given.
     */
    fun logout(
        accessToken: String,
        refreshToken: String,
        listener: NetworkResultListener
    ) {
        Log.d(TAG, "logout")
        NetworkManager.logout(accessToken, refreshToken, listener)
    }
}

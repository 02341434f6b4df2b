/*
 * Upgrades the anonymous user to a registered one. It sends the anonymous user, with the given
 * email and password set on it, to the server under the anonymous access token. On an accepted
 * reply it stores that reply in dataHolder and then logs in with the same credentials through
 * LoginController. userCreationListener hears about creation and about user errors during login,
 * while authentication results go to authenticationListener. register requires the anonymous
 * access token to exist first.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

class RegisterController (
    val anonymousUser: User,
    private val email: String,
    private val password: String,
    val authenticationListener: AuthenticationListener,
    val userCreationListener: UserCreationListener,
    val dataHolder: OAuthDataHolder,
    val isDeviceTablet: Boolean
) {

    private val TAG = "OAuthRegisterController"

    fun register(user: User) {
        Log.d(TAG, "register email $email")

        val token = dataHolder.anonymousAccessToken
        // An empty anonymous token throws here, before the user is changed or any request is sent.
        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val basicAuth = OAuthApiUtils.getAuthorisation(token)

        // This changes the caller's anonymousUser object, so it keeps the email and password after
        // the call.
        anonymousUser.email = this.email
        anonymousUser.password = this.password

        NetworkManager.createAnonymousUser(basicAuth, anonymousUser, object : NetworkResultListener{
            override fun executeOnSuccess(response: JSONObject) {
                Log.i(TAG, "response=$response")
                if(JsonParser.isResponseCorrect(response)){
                    dataHolder.saveUserData(response.toString())

                    // Success is reported before login starts, so a later login failure can still
                    // call onUserCreationError after this success.
                    userCreationListener.onUserCreationSuccess()

                    val loginController = LoginController(dataHolder, isDeviceTablet)
                    loginController.loginWithEmailPassword(email, password,
                        authenticationListener = authenticationListener,
                        userCreationListener = object : UserCreationListener {
                            override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
                                // Not Used
                            }

                            override fun onUserCreationError(error: VolleyError?) {
                                this@RegisterController.userCreationListener.onUserCreationError(error)
                            }

                        })


                } else {
                    // A reply that arrives but fails the check is reported with null instead of a
                    // VolleyError, and no login is tried.
                    this@RegisterController.userCreationListener.onUserCreationError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                this@RegisterController.userCreationListener.onUserCreationError(error)
            }

        })

    }
}

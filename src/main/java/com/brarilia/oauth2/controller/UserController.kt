/*
 * Wraps the user-profile calls of NetworkManager behind one access token: fetching the current
 * user, writing a consent date and asking for email confirmation. Each method first rejects an
 * empty token with IllegalStateException, so the OAuth setup that yields a token must run before
 * any call. It then turns the token into the authorization value with
 * OAuthApiUtils.getAuthorisation. Only fetchUser reads the reply; the two update methods hand the
 * caller's listener straight to NetworkManager.updateMe.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

/**
 * The internal constructor lets only code in the same module create a controller.
 */
class UserController internal constructor(private val token: String) {

    private val TAG = "UserController"

    fun fetchUser(userCreationListener: UserCreationListener, dataHolder: OAuthDataHolder) {
        Log.d(TAG, "ME, load data about user")
        // TextUtils.isEmpty is true for both null and zero length, and the throw happens on the
        // caller's thread before any request is made.
        if (TextUtils.isEmpty(token)) throw IllegalStateException("Token is empty, make oAuth initialization first")
            NetworkManager.fetchMe(OAuthApiUtils.getAuthorisation(token), object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    Log.i(TAG, "response=$response")
                    if (JsonParser.isResponseCorrect(response)) {
                        // The raw JSON is stored before the listener hears of success; a rejected
                        // reply is neither stored nor passed on.
                        dataHolder.saveUserData(response.toString())
                        userCreationListener.onUserCreationSuccess(response)
                    } else {
                        userCreationListener.onUserCreationError(null)
                    }
                }

                override fun executeOnError(error: VolleyError) {
                    userCreationListener.onUserCreationError(error)
                }
            })

    }

    fun updateUserConsent(consentDate: Long, networkResultListener: NetworkResultListener) {
        Log.d(TAG, "update current user")
        if (TextUtils.isEmpty(token)) throw IllegalStateException("Token is empty, make oAuth initialization first")
        val authorisation = OAuthApiUtils.getAuthorisation(token)
        // The Long date goes through OAuthApiUtils.getConsentDate before JsonApiGenerator builds
        // the request body.
        val json = JsonApiGenerator.generateUpdateUserJson(OAuthApiUtils.getConsentDate(consentDate))
        NetworkManager.updateMe(authorisation, json, networkResultListener)
    }

    fun confirmUserEmail(listener: NetworkResultListener) {
        Log.d(TAG, "askForConfirmUserEmail")
        if (TextUtils.isEmpty(token)) throw IllegalStateException("Token is empty, make oAuth initialization first")
        // Uses the same updateMe call as the consent update and differs only in the JSON body
        // sent.
        NetworkManager.updateMe(OAuthApiUtils.getAuthorisation(token), JsonApiGenerator.getConfirmEmailJson(), listener)
    }
}

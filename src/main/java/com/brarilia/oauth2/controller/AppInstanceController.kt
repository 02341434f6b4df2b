/*
 * Sends the request that creates an app instance and turns its outcome into OauthInitListener
 * calls, the final step of the anonymous sign-up chain. JsonApiGenerator builds the JSON body,
 * NetworkManager sends it with the given authorisation value, and a response that JsonParser
 * accepts is stored in the data holder as raw JSON text before onInitSuccess is called. The class
 * keeps no state besides its log tag.
 */
package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

class AppInstanceController {

    private val TAG = "AppInstanceController"

    /**
     * Last step of the anonymous sign-up: creates the app instance of appAcronym on the device
     * and user and saves it in dataHolder; initListener hears how the whole chain ended.
     */
    fun createAnonymousAppInstance(
        authorisation: String,
        appAcronym: String?,
        deviceId: String?,
        userId: String?,
        fcmToken: String?,
        dataHolder: OAuthDataHolder,
        initListener: OauthInitListener
    ) {
        Log.d(TAG, "step 5 - createAnonymousAppInstance")
        val json = JsonApiGenerator.getCreateAppInstanceJson(
            deviceId = deviceId,
            appAcronym = appAcronym,
            userId = userId,
            fcmToken = fcmToken
        )
        // The outcome reaches initListener only from these callbacks, never from the return of
        // this method.
        NetworkManager.createAppInstance(authorisation, json, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "createAnonymousAppInstance executeOnSuccess $response")
                if (JsonParser.isResponseCorrect(response)) {
                    // Saved before onInitSuccess, so a listener that reads the holder already
                    // finds the app instance.
                    dataHolder.saveAppInstance(response.toString())
                    initListener.onInitSuccess()
                } else {
                    // A response that fails the check ends the chain with a null error and no step
                    // label, unlike the network failure below.
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (errorDescription, code, type) = OAuthApiUtils.parseError(error)
                Log.e(TAG, "createAnonymousAppInstance executeOnError $errorDescription")
                // The step constant tells the listener which part of the chain failed; the parsed
                // description is only logged.
                initListener.onInitError(error, OAuthApiUtils.CREATE_ANONYM_APP_INSTANCE)
            }
        })
    }
}

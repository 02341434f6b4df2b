/*
 * Runs anonymous sign-in as a chain of four network calls. A temporary OAuth token becomes a
 * bearer header, and that header is used to create the anonymous user, then the device, then to
 * fetch a permanent anonymous token. The permanent token's bearer header then drives app-instance
 * creation through AppInstanceController. Each step starts only from the previous step's success
 * callback, so the order is enforced by nesting. The shared OAuthDataHolder collects user, device
 * and token data along the way. Failures end the chain through initListener.onInitError, while the
 * optional user and device listeners hear only about their own step.
 */
package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

/**
 * anonymousUser is mutable state here: the language retry in step 2 overwrites its language before
 * the user is sent again.
 */
class AnonymousController(
    val anonymousUser: User,
    val device: Device,
    val appAcronym: String?,
    val userCreationListener: UserCreationListener?,
    val deviceCreationListener: DeviceCreationListener?,
    val dataHolder: OAuthDataHolder,
    val initListener: OauthInitListener
) {
    private val TAG: String = "AnonymousController"

    /**
     * step 1
     * */
    fun createTemporaryOauthToken() {
        Log.d(TAG, "step 1 - createTemporaryOauthToken")

        // This is the only public entry point, and calling it starts the whole chain. optString
        // gives an empty string for a missing key, so an absent access_token also fails, reported
        // with a null error because no VolleyError exists.
        NetworkManager.fetchTemporaryOauthToken(object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                val accessToken = response.optString("access_token")
                if (!accessToken.isNullOrEmpty()) {
                    // For example, a token abc becomes "Bearer abc", and steps 2 to 4 reuse that
                    // header unchanged.
                    val authorisation = "Bearer $accessToken"
                    createAnonymousUser(authorisation)
                } else {
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (errorDescription, code, type) = OAuthApiUtils.parseError(error)
                Log.e(TAG, "createTemporaryOauthToken executeOnError $errorDescription")
                // The step constant is passed with the error so the listener can tell which call
                // failed; only errorDescription from the parsed error is used here.
                initListener.onInitError(error, OAuthApiUtils.CREATE_ANONYM_TEMPORARY_TOKEN)
            }
        })
    }

    /**
     * step 2
     * */
    private fun createAnonymousUser(authorisation: String) {
        Log.d(TAG, "step 2 - createAnonymousUser")

        NetworkManager.createAnonymousUser(
            authorisation,
            anonymousUser,
            object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    Log.d(TAG, "createAnonymousUser executeOnSuccess $response")

                    // Only a response accepted by JsonParser.isResponseCorrect is saved and moves
                    // the chain on; any other success body ends init with a null error.
                    if (JsonParser.isResponseCorrect(response)) {
                        dataHolder.saveUserData(response.toString())
                        userCreationListener?.onUserCreationSuccess(response)
                        createDevice(authorisation, device)
                    } else {
                        initListener.onInitError(null)
                    }
                }

                override fun executeOnError(error: VolleyError) {
                    val (errorDescription, code, type) = OAuthApiUtils.parseError(error)
                    Log.e(TAG, "createAnonymousUser executeOnError $errorDescription")
                    // A 400 with type 1005 resends the user with language set to en by calling
                    // this same method again with the same temporary header; every other error
                    // notifies userCreationListener and stops the chain.
                    if (code == "400" && type == "1005") {
                        anonymousUser.language = "en"
                        createAnonymousUser(authorisation)
                    } else {
                        Log.e(TAG, "createAnonymousUser executeOnError $errorDescription")
                        userCreationListener?.onUserCreationError(error)
                        initListener.onInitError(null)
                    }
                }
            })
    }

    /**
     * step 3
     * */
    private fun createDevice(authorisation: String, device: Device) {
        Log.d(TAG, "step 3 - createDevice")

        NetworkManager.createDevice(
            authorisation,
            device,
            object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    if (JsonParser.isResponseCorrect(response)) {
                        Log.d(TAG, "createDevice executeOnSuccess $response")
                        // Device data is saved before the permanent token call, so it is already
                        // in dataHolder when later steps run.
                        dataHolder.saveDeviceData(response.toString())
                        deviceCreationListener?.onDeviceCreationSuccess()
                        createAnonymousPermanentToken(authorisation)
                    } else {
                        initListener.onInitError(null)
                    }
                }

                override fun executeOnError(error: VolleyError) {
                    val (errorDescription, code, type) = OAuthApiUtils.parseError(error)
                    Log.e(TAG, "createDevice executeOnError $errorDescription")
                    // Type 1101 does not stop the chain: it goes on to step 4 without saving
                    // device data or notifying deviceCreationListener.
                    if (type == "1101") {
                        createAnonymousPermanentToken(authorisation)
                    } else {
                        deviceCreationListener?.onDeviceCreationError(error)
                        initListener.onInitError(null)
                    }
                }
            })
    }

    /**
     * step 4
     */
    private fun createAnonymousPermanentToken(authorisation: String) {
        Log.d(TAG, "step 4 - createAnonymousPermanentToken")
        NetworkManager.fetchAnonymOauthToken(authorisation, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "createAnonymousPermanentToken executeOnSuccess$response")
                // parseAnonymToken writes into dataHolder, so success is judged by reading
                // anonymousAccessToken back from the holder, not from the response itself.
                JsonParser.parseAnonymToken(response, dataHolder)
                if (!dataHolder.anonymousAccessToken.isNullOrEmpty()) {
                    // This shadows the outer authorisation, so the last step uses the permanent
                    // token's header instead of the temporary one.
                    val authorisation =
                        "Bearer " + dataHolder.anonymousAccessToken
                    createAnonymousAppInstance(authorisation, initListener)
                } else {
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (errorDescription, code, type) = OAuthApiUtils.parseError(error)
                Log.e(TAG, "createAnonymousPermanentToken executeOnError $errorDescription")
                initListener.onInitError(error, OAuthApiUtils.CREATE_ANONYM_PERMANENT_TOKEN)
            }
        })
    }

    /**
     * Collects the device id, user id and fcm token held in dataHolder and hands them, with the
     * permanent bearer header, to a new AppInstanceController. initListener is passed on, so
     * finishing the chain is left to that call.
     */
    private fun createAnonymousAppInstance(authorisation: String, initListener: OauthInitListener) {
        val oEdeviceId = dataHolder.oEdeviceId
        val oEuserId = dataHolder.oEuserId
        val fcmToken = dataHolder.fcmToken
        val appInstanceController = AppInstanceController()
        appInstanceController.createAnonymousAppInstance(
            authorisation,
            appAcronym,
            oEdeviceId,
            oEuserId,
            fcmToken,
            dataHolder,
            initListener
        )
    }
}

/*
 * Fetches the caller's device or changes its hardware id with the token given at construction, and
 * stores the returned device in the data holder. Both calls check their inputs first and throw
 * IllegalStateException before any request is made, then hand the response to one shared inner
 * listener. That listener checks the body with JsonParser, saves the raw JSON through
 * dataHolder.saveDeviceData and only then reports success, so the holder is updated before the
 * caller hears of it.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

class DeviceController(private val token: String, private val dataHolder: OAuthDataHolder) {

    private val TAG = "DeviceController"

    /**
     * Loads the caller's device ("my-device") and saves it in dataHolder before telling the
     * listener.
     */
    fun fetchDevice(deviceCreationListener: DeviceCreationListener) {
        Log.d(TAG, "fetchDevice")
        // Thrown on the caller's thread, so for a missing token no listener callback happens at
        // all.
        if (TextUtils.isEmpty(token)) throw IllegalStateException("Token is empty, make oAuth initialization first")
        NetworkManager.fetchDevice(OAuthApiUtils.getAuthorisation(token), DeviceNetworkListener(deviceCreationListener))
    }

    /**
     * Moves the device to newHardwareId; the answered device is saved in dataHolder.
     */
    fun updateDeviceHardwareid(deviceId: String?, newHardwareId: String, deviceCreationListener: DeviceCreationListener) {
        Log.d(TAG, "updateDeviceHardwareid deviceId $deviceId")
        if (TextUtils.isEmpty(token)) throw IllegalStateException("Token is empty, make oAuth initialization first")
        // isNullOrEmpty smart-casts deviceId to non-null for the request below.
        if (deviceId.isNullOrEmpty()) throw IllegalStateException("Device id is empty, make oAuth initialization first")
        NetworkManager.updateDevice(
            OAuthApiUtils.getAuthorisation(token),
            deviceId,
            JsonApiGenerator.generateDeviceJson(deviceId, newHardwareId),
            DeviceNetworkListener(deviceCreationListener)
        )
    }

    /**
     * Declared inner so it can reach the controller's dataHolder and TAG.
     */
    private inner class DeviceNetworkListener(private val deviceCreationListener: DeviceCreationListener) : NetworkResultListener {
        override fun executeOnSuccess(response: JSONObject) {
            Log.i(TAG, "response=$response")
            // A response without a device resource reports an error with a null VolleyError.
            if (JsonParser.isResponseCorrect(response)) {
                dataHolder.saveDeviceData(response.toString())
                deviceCreationListener.onDeviceCreationSuccess()
            } else {
                deviceCreationListener.onDeviceCreationError(null)
            }
        }

        override fun executeOnError(error: VolleyError) {
            // A network failure passes the VolleyError through unchanged and nothing is saved.
            deviceCreationListener.onDeviceCreationError(error)
        }
    }
}

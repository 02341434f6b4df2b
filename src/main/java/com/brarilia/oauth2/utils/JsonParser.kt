package com.brarilia.oauth2.utils

import android.util.Log
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import org.json.JSONException
import org.json.JSONObject

object JsonParser {

    private const val TAG = "OAuthJsonParser"

    /**
     * Parser for data for oauth response
     *
     * @param json       json to be parsed
     * @param dataHolder data holder to keep the parsed values
     */
    fun parseAnonymToken(json: JSONObject, dataHolder: OAuthDataHolder) {
        Log.d(TAG, "parseAnonymToken")

        // optString and optLong give "" and 0 for missing keys, and those values are saved
        // unchanged.
        val accessToken = json.optString("access_token")
        val refreshToken = json.optString("refresh_token")
        val expiresIn = json.optLong("expires_in")

        dataHolder.savePermanentAnonymousAccessToken(accessToken)
        dataHolder.saveRefreshToken(refreshToken)
        dataHolder.saveExpirationDate(expiresIn)
        // Clearing the permanent token leaves only the anonymous token set after an anonymous
        // login.
        dataHolder.savePermanentAccessToken("")
    }

    /**
     * Parser for data for oauth response
     *
     * @param json       json to be parsed
     * @param dataHolder data holder to keep the parsed values
     */
    fun parseToken(json: JSONObject, dataHolder: OAuthDataHolder) {
        Log.d(TAG, "parseToken")
        val accessToken = json.optString("access_token")
        val refreshToken = json.optString("refresh_token")
        val expiresIn = json.optLong("expires_in")

        dataHolder.savePermanentAccessToken(accessToken)
        dataHolder.saveRefreshToken(refreshToken)
        dataHolder.saveExpirationDate(expiresIn)
        // Mirror of parseAnonymToken: the anonymous token is cleared so only the permanent one
        // remains.
        dataHolder.savePermanentAnonymousAccessToken("")
    }

    /**
     * Validates json response
     *
     * @param response json response to check
     * @return true if json serialised object contains data
     */
    fun isResponseCorrect(response: JSONObject): Boolean {
        if (response.has("data")) {
            try {
                val json = response.getJSONObject("data")
                return json.has("type") && json.has("id")
            } catch (e: JSONException) {
                //skip caught exception. will try to read data as array
            }

            // Reached only when "data" is not an object. Anything but an array whose first element
            // is an object is not correct.
            val jsonArray = response.optJSONArray("data")
            if (jsonArray != null && jsonArray.length() > 0) {
                // Only the first element is checked for "type" and "id".
                val json = jsonArray.optJSONObject(0) ?: return false
                return json.has("type") && json.has("id")
            }
        }
        return false
    }

    /**
     * Parser for trusted token generation.
     * @param response   json response
     * @return converted trusted token
     */
    fun parseTrustedToken(response: JSONObject): String{
        return  response.optString("trusted_token_key")
    }
}

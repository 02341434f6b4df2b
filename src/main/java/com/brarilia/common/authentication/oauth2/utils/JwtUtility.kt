/*
 * Decodes the payload of a JWT into a JSONObject. decodeJwtBody splits the token and passes its
 * second part through decodeString, which turns URL-safe Base64 into UTF-8 text. It then parses
 * that text as JSON.
 */
package com.brarilia.common.authentication.oauth2.utils

import android.util.Base64
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

object JwtUtility {

    val TAG: String = JwtUtility::class.java.simpleName

    @Throws(JSONException::class)
    fun decodeJwtBody(encodedJwt: String): JSONObject? {
        // Empty input returns null at once, without logging.
        if (encodedJwt.isNotEmpty()) {
            var segment: List<String>

            try {
                // For "h.p.s" the split gives three parts, and index 1 is the payload "p". A token
                // with no dot gives one part, so segment[1] throws, and the catch below makes the
                // method return null.
                segment = encodedJwt.split(".")
                val decodedValue = decodeString(segment[1])
                // Payload text that is not a JSON object throws JSONException, which is declared
                // and not caught here.
                val jsonObject = JSONObject(decodedValue)

                Log.d(TAG, "decodeJwtBody Header: ${decodeString(segment[0])}\nBody: $decodedValue")

                return jsonObject
            } catch (e: IndexOutOfBoundsException) {
                Log.e(TAG, "decodeJwtBody failed", e)
            }
        }
        return null
    }

    /**
     * Returns null when the input is not valid URL-safe Base64 (the JWT alphabet).
     */
    private fun decodeString(encodedString: String): String? {
        try {
            val decodedBytes = Base64.decode(encodedString, Base64.URL_SAFE)
            return String(decodedBytes, Charsets.UTF_8)
        } catch (e: java.lang.IllegalArgumentException) {
            Log.e(TAG, "decodeString failed - encodedString: $encodedString", e)
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "decodeString failed - encodedString: $encodedString", e)
        }
        return null
    }
}

/*
 * Builds a POST JSON request for the OTP login step. It adds OTP and trusted-device headers on top
 * of the common OAuth headers, and it returns a server-issued trust token to the caller inside the
 * parsed JSON. Volley calls getHeaders when sending and parseNetworkResponse on the reply. Both
 * read the constructor values, so one instance describes a single login attempt.
 */
package com.brarilia.common.authentication.oauth2.network.login

import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.brarilia.oauth2.utils.OAuthApiUtils
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class OtpAuthRequest(private val authorization: String,
                     private val otp: String?,
                     private val isDeviceTrusted: Boolean,
                     private val trustedToken: String?,
                     private val oeBaseUrl: String,
                     endpoint: String,
                     jsonObject: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener)
  : JsonObjectRequest(Method.POST, oeBaseUrl + endpoint, jsonObject, listener, errorListener) {

  private val TAG = "OtpAuthRequest"

  private val BROWSER_VALUE = "mobile"
  private val OS_VALUE = "android"

  override fun getHeaders(): MutableMap<String, String> {
    val params = OAuthApiUtils.getCommonHeader(authorization, oeBaseUrl)

    // The OTP header is added only for a non-empty otp, and the trusted-device headers are added
    // with it only when isDeviceTrusted is set.
    if (otp != null && otp.isNotEmpty()) {
      params.put("X-Brarilia-Otp", otp)
      if (isDeviceTrusted) {
        addTrustedHeaderParams(params)
      }
    }

    // A stored trust token adds the same trusted headers even without an otp or isDeviceTrusted.
    // When both branches run, the repeated puts just overwrite equal values.
    if (trustedToken != null && trustedToken.isNotEmpty()) {
      params.put("X-Brarilia-Token", trustedToken)
      addTrustedHeaderParams(params)

    }

    // Only header names are logged, values carry credentials
    Log.d(TAG, "Header ${params.keys}")
    return params
  }

  private fun addTrustedHeaderParams(params: HashMap<String, String>) {
    params.put("X-Brarilia-Browser", BROWSER_VALUE)
    params.put("X-Brarilia-Browser-Trusted", "true")
    params.put("X-Brarilia-Os", OS_VALUE)
  }

  override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
    // Only trusted-device logins read the X-Brarilia-Token response header. It is copied into the
    // body as trusted_token_key so the listener gets it with the JSON. Otherwise, or when there
    // are no headers, default parsing applies.
    if (isDeviceTrusted && response != null) {
      val headers = response.headers
      if (headers != null) {
        try {
          val jsonString = String(response.data,
                                  Charset.forName(HttpHeaderParser.parseCharset(headers)))

          return Response.success(JSONObject(jsonString).apply {
            // If the response lacks X-Brarilia-Token the value is null, and JSONObject.put with
            // null removes the key rather than storing it.
            put("trusted_token_key", headers.get("X-Brarilia-Token"))
          },
                                  HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
          // A malformed JSON body becomes a Volley ParseError, which is delivered to the error
          // listener.
          return Response.error(ParseError(e))
        }
      }
    }
    return super.parseNetworkResponse(response)
  }

}

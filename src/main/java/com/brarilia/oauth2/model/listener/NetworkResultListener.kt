/*
 * Callback pair receiving either a request's JSON response or the Volley error.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

import org.json.JSONObject

interface NetworkResultListener {
    fun executeOnSuccess(response: JSONObject)
    fun executeOnError(error: VolleyError)
}

/*
 * Receives a trial request's JSON response, or a Volley error that may be null.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

import org.json.JSONObject

interface TrialListener {
    fun onTrialSuccess(trialDataResponse: JSONObject)
    fun onTrialError(error: VolleyError?)
}

/*
 * Starts a trial through NetworkManager.createTrial and reports the outcome to the TrialListener.
 * A success reply is passed on only if JsonParser.isResponseCorrect accepts it. Otherwise, and on
 * a network failure, onTrialError is called instead.
 */
package com.brarilia.oauth2.controller

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.TrialListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import org.json.JSONObject

class TrialController(val authorisation: String, val type: String = "apps", val licenseId: String, val trialListener: TrialListener) {

    fun activate() {
        NetworkManager.createTrial(authorisation, type, licenseId,  object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                if (JsonParser.isResponseCorrect(response)) {
                    trialListener.onTrialSuccess(response)
                } else {
                    // A null error means the request itself succeeded but its body was rejected.
                    trialListener.onTrialError(null)
                }
            }

            // Transport failures pass the VolleyError through unchanged.
            override fun executeOnError(error: VolleyError) {
                trialListener.onTrialError(error)
            }
        })
    }

}

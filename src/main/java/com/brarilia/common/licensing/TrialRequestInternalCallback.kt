/*
 * Receives both Volley callbacks of one trial request and forwards the outcome to the wrapped
 * callback. A backend refusal and a failed request both end in onTrialRequestError, so the two are
 * told apart only by the code passed on: the response's status code, or the HTTP code from
 * WebUtility.
 */
package com.brarilia.common.licensing

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.brarilia.common.backend.WebUtility
import com.brarilia.common.licensing.models.server.TrialResponse

/**
 * Adapts the trial request's listeners to a TrialRequestCallback. A granted trial caches a local
 * evaluation license for the product, ending with the trial subscription.
 */
@Suppress("DEPRECATION")
class TrialRequestInternalCallback(context: Context, val productAcronym: String?, val callback: TrialRequestCallback)
    : Response.Listener<TrialResponse>, Response.ErrorListener {

    val TAG = "TrialRequestCallback"

    override fun onResponse(response: TrialResponse) {
        Log.d(TAG, "onResponse, success: ${response.isSuccess}")
        if (!response.isSuccess) {
            callback.onTrialRequestError(response.statusCode, response.status)
            return
        }
        val subscription = response.subscription
        // The trial flag is true here, where a processed purchase passes false; when the answer
        // holds no subscription, the expiry passed on is null.
        Licensing.addOrReplaceLocalLicense(Licensing.generateLicense(productAcronym, true, subscription?.expireDate))
        callback.onTrialRequestSuccessful(response.email, subscription)
    }

    override fun onErrorResponse(error: VolleyError) {
        Log.d(TAG, "onErrorResponse, $error")
        callback.onTrialRequestError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error))
    }
}

package com.brarilia.common.licensing

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.brarilia.common.GeneralPrefs
import com.brarilia.common.backend.WebUtility
import com.brarilia.common.licensing.models.server.ProcessPurchaseResponse

/**
 * Adapts the process-purchase request's listeners to a ProcessPurchaseCallback. An accepted
 * purchase saves the app id, caches a local paid license until the backend's own license is
 * queried, and reports the subscription it replaced.
 */
class ProcessPurchaseInternalCallback(val context: Context, val oldSubscriptionSku: String?, val callback: ProcessPurchaseCallback)
    : Response.Listener<ProcessPurchaseResponse>, Response.ErrorListener {

    val TAG = "ProcessPurchaseCallback"

    override fun onResponse(response: ProcessPurchaseResponse) {
        Log.d(TAG, "onResponse, success: ${response.isSuccess}")
        if (!response.isSuccess) {
            callback.onProcessPurchaseRefused(response.statusCode, response.status)
            return
        }
        GeneralPrefs.setAppId(context, response.appId)
        val license = Licensing.generateLicense(response.appId, false, response.expirationDate)
        Licensing.addOrReplaceLocalLicense(license)
        callback.onProcessPurchaseSuccess(license, oldSubscriptionSku)
    }

    override fun onErrorResponse(error: VolleyError) {
        Log.d(TAG, "onErrorResponse, $error")
        callback.onProcessPurchaseError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error))
    }
}

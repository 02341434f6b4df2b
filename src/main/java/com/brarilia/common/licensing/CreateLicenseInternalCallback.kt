/*
 * Bridges a Volley request's success and error listeners to a CreateTransactionCallback. A
 * DataContainer response yields the related app data id and the attributes' expiration date.
 * Errors are reduced to an HTTP code and a message through WebUtility and forwarded.
 */
package com.brarilia.common.licensing

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.brarilia.common.GeneralPrefs
import com.brarilia.common.backend.WebUtility
import com.brarilia.common.licensing.models.restful.DataContainer

class CreateLicenseInternalCallback(val context: Context, val callback: CreateTransactionCallback)
    : Response.Listener<DataContainer>, Response.ErrorListener {

    val TAG = "CreateLicenseCallback"

    override fun onResponse(response: DataContainer) {
        Log.d(TAG, "onResponse, $response")
        val appId = response.data.relationships.appData.id
        val attributes = response.data.attributes
        // Stored before notifying, so the success handler already sees the new app id.
        GeneralPrefs.setAppId(context, appId)
        callback.onCreateTransactionSuccess(attributes.expirationDate)
    }

    override fun onErrorResponse(error: VolleyError) {
        Log.d(TAG, "onErrorResponse, $error")
        val errorCode = WebUtility.getHTTPErrorCode(error)
        val errorMessage = WebUtility.getMessage(error)
        callback.onCreateTransactionError(errorCode, errorMessage)
    }
}

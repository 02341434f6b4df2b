/*
 * Callbacks for user creation, whose error may be null.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

import org.json.JSONObject

interface UserCreationListener {
    /**
     * Callers may omit the response JSON, in which case null is passed.
     */
    fun onUserCreationSuccess(userDataResponse: JSONObject? = null)
    fun onUserCreationError(error: VolleyError?)
}

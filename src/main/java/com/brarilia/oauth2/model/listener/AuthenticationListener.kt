/*
 * Callback pair reporting the outcome of authentication, where a failure always carries a non-null
 * Volley error.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

interface AuthenticationListener {
    fun onAuthSuccess()
    fun onAuthError(error: VolleyError)
}

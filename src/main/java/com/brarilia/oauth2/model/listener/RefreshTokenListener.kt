/*
 * Receives a token refresh's new data holder, or a possibly null Volley error.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

interface RefreshTokenListener {
    fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder)
    fun onRefreshTokenError(error: VolleyError?)
}

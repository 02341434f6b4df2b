/*
 * Callbacks for an OAuth migration: success delivers a token string, and failure has two
 * overloads.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

interface OAuthMigrationListener {
    fun oauthMigrationListenerSuccess(oAuthToken: String)
    /**
     * The type string travels alongside a non-null error.
     */
    fun oauthMigrationListenerError(error: VolleyError, type:String)
    fun oauthMigrationListenerError(error: VolleyError?)
}

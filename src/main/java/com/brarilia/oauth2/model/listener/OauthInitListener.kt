/*
 * Callbacks for OAuth initialisation, with failure reported either with a possibly null error
 * alone or with a non-null error plus a type string.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

interface OauthInitListener {
    fun onInitSuccess()
    fun onInitError(error: VolleyError?)
    fun onInitError(error: VolleyError, type:String)
}

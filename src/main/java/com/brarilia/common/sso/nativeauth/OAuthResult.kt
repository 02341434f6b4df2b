/*
 * Outcome of login or registration, with the Volley error attached on failure.
 */
package com.brarilia.common.sso.nativeauth

import com.android.volley.VolleyError

data class OAuthResult(val success: Boolean, val error: VolleyError? = null)

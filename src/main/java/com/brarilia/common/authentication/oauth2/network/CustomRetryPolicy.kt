package com.brarilia.common.authentication.oauth2.network

import com.android.volley.DefaultRetryPolicy

/**
 * Volley's retry policy with the library's own retry count: each retry waits
 * backoffMultiplier times longer than the one before.
 */
class CustomRetryPolicy(initialTimeoutMs: Int, maxNumRetries: Int, backoffMultiplier: Float) :
    DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier) {

    companion object {
        const val MAX_RETRIES = 1
    }
}

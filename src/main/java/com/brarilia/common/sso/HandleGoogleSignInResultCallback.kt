/*
 * Continues Google sign-in after a token lookup: a non-null token is stored on the fragment and
 * Google auth runs, otherwise a request error message is shown.
 */
package com.brarilia.common.sso

import com.brarilia.common.R

class HandleGoogleSignInResultCallback(

        private val tkn: String?,
        private val fragment: SSOFragment) : (SSOFragment) -> Unit {

    override fun invoke(activity: SSOFragment) {
        if (tkn != null) {
            fragment.token = tkn
            fragment.performGoogleAuth()
        } else {
            fragment.showError(fragment.getString(R.string.gpc_request_error))
        }
    }
}

/*
 * Action callback that starts Facebook sign-in on the fragment it holds.
 */
package com.brarilia.common.sso

class SetupActionsFacebookCallback(

        private val fragment: SSOFragment) : () -> Unit {

    override fun invoke() {
        fragment.startFacebookSignIn()
    }
}

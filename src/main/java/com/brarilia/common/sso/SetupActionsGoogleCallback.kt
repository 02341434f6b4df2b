/*
 * Action callback that starts Google sign-in on the fragment it holds.
 */
package com.brarilia.common.sso

class SetupActionsGoogleCallback(

        private val fragment: SSOFragment) : () -> Unit {

    override fun invoke() {
        fragment.startGoogleSignIn()
    }
}

/*
 * Action callback that runs the fragment's login without validating its fields first.
 */
package com.brarilia.common.sso

class SetupActionsLoginCallback(

        private val fragment: SSOFragment) : () -> Unit {

    override fun invoke() {
        fragment.performLogin()
    }
}

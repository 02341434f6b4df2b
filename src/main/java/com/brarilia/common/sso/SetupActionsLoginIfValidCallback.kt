/*
 * Action callback that runs the fragment's login only when its login field validation passes,
 * otherwise doing nothing.
 */
package com.brarilia.common.sso

class SetupActionsLoginIfValidCallback(

        private val fragment: SSOFragment) : () -> Unit {

    override fun invoke() {
        if (fragment.validateLoginFields()) {
            fragment.performLogin()
        }
    }
}

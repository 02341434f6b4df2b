/*
 * Delivers a registration outcome: success goes to the host contract with the user, errors go to
 * the fragment's error handling, and the progress dialog is dismissed in both cases.
 */
package com.brarilia.common.sso

class SetupActionsRegisterResultCallback(

        private val fragment: SSOFragment) : (AuthenticatorResult) -> Unit {

    override fun invoke(result: AuthenticatorResult) {

        if (result is AuthenticatorResult.Success) {
            fragment.ssoContract.afterAuthenticationSuccessful(result.user)
        } else if (result is AuthenticatorResult.Error) {
            fragment.handleAuthenticationError(result)
        }

        fragment.dismissProgressDialog()
    }
}

/*
 * Starts email registration: returns early if the register fields fail validation, otherwise shows
 * a progress dialog and sends name, email and password to the fragment's Authenticator.
 */
package com.brarilia.common.sso

import com.brarilia.common.R

class SetupActionsRegisterCallback(

        private val fragment: SSOFragment) : () -> Unit {

    override fun invoke() {

        if (!fragment.validateRegisterFields()) {
            return
        }

        fragment.showProgressDialog(fragment.getString(R.string.RegisteringToApplicationServer))

        fragment.authenticator.performEmailRegister(name = fragment.userFullName, email = fragment.userEmail, password = fragment.userPassword, callback = SetupActionsRegisterResultCallback(fragment))
    }
}

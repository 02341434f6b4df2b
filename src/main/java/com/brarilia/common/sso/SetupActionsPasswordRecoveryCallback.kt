package com.brarilia.common.sso

class SetupActionsPasswordRecoveryCallback(

        private val fragment: SSOFragment) : () -> Unit {

    /**
     * Bound to the password recovery action, and startPasswordRecovery does the work.
     */
    override fun invoke() {
        fragment.startPasswordRecovery()
    }
}

/*
 * Host-side hooks for the SSO flow: supplying its config and receiving auth start, success,
 * failure and forgot-password events.
 */
package com.brarilia.common.sso

import com.brarilia.common.sso.model.User

interface SSOContract {

    // config


    fun getConfig(): SSOFragment.Config

    // auth events

    fun afterAuthenticationSuccessful(user: User)

    fun afterAuthenticationFailed(connectError: AuthenticatorResult.Error)

    fun afterAuthenticationBegin()

    // external callbacks

    fun onForgotPassword()
}

/*
 * Retries authentication with the fragment's entered OTP code through whichever method the flow
 * used: email login, Google or Facebook. For any other auth method nothing happens.
 */
package com.brarilia.common.sso

class SetupActionsOtpCallback(

        private val fragment: SSOFragment) : () -> Unit {

    override fun invoke()  {

        when (fragment.authMethod)  {
            SSOFragment.AuthMethod.EMAIL -> fragment.performLogin(otpCode = fragment.otpCode)
            SSOFragment.AuthMethod.GOOGLE -> fragment.performGoogleAuth(otpCode = fragment.otpCode)
            SSOFragment.AuthMethod.FACEBOOK -> fragment.performFacebookAuth(otpCode = fragment.otpCode)
            else -> {}
        }
    }
}

/*
 * Two-case outcome of an Authenticator call: a mapped user with optional trusted token, or the
 * wrapped Connect error.
 */
package com.brarilia.common.sso

import com.brarilia.common.sso.model.User
import com.brarilia.connect.model.ConnectResponse

sealed class AuthenticatorResult {
    class Success(val user: User, val trustedToken: String? = null) : AuthenticatorResult()
    class Error(val connectError: ConnectResponse.Error) : AuthenticatorResult()
}

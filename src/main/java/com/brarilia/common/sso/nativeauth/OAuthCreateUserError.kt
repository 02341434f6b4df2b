/*
 * Event bus payload holding the error code of a failed user creation.
 */
package com.brarilia.common.sso.nativeauth

data class OAuthCreateUserError(val errorCode: Int)

/*
 * Holds an auth type, a login flag, and an optional error code, title and description.
 */
package com.brarilia.common.sso.nativeauth

data class OAuthCompleted(
        val authType: String?,
        val isLogin: Boolean,
        val errorCode: Int? = null,
        val errorTitle: String? = null,
        val errorDescription: String? = null)

@file:JvmName("OAuthTokenKt")

package com.brarilia.connect.model

/**
 * Non-null blank token: every string is empty and every number is 0.
 */
val EMPTY_OAUTH_TOKEN = OAuthToken("", "", 0, "", "", "", "")

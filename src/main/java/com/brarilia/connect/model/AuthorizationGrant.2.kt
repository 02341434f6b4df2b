package com.brarilia.connect.model

/**
 * Grant type strings. Four are standard OAuth 2.0 values; the rest are service-specific.
 */
const val GRANT_AUTH_CODE = "authorization_code"
const val GRANT_FACEBOOK = "fb_auth"
const val GRANT_GOOGLE = "gg_auth"
const val GRANT_APPLE = "apl_auth"
const val GRANT_CUSTOM_TOKEN = "cktok_login"
const val GRANT_PASSWORD = "password"
const val GRANT_CLIENT_CREDENTIALS = "client_credentials"
const val GRANT_REFRESH_TOKEN = "refresh_token"

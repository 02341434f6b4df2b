/*
 * Models a token-grant request body that Gson serializes under snake_case keys, where only
 * grantType is required and every other field defaults to null.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

data class AuthorizationGrant(
        @SerializedName("grant_type") val grantType: String,
        @SerializedName("client_id") val clientId: String? = null,
        @SerializedName("refresh_token") val refreshToken: String? = null,
        @SerializedName("username") val userName: String? = null,
        @SerializedName("password") val password: String? = null,
        @SerializedName("captcha") val captcha: String? = null,
        @SerializedName("partner") val partner: String? = null,
        @SerializedName("code") val code: String? = null,
        @SerializedName("token") val token: String? = null,
        @SerializedName("redirect_uri") val redirectUri: String? = null
) {
}

/**
 * Values for grantType, where authorization_code, password, client_credentials and refresh_token
 * are standard OAuth 2.0 grant names and the other four are custom strings.
 */
const val GRANT_AUTH_CODE = "authorization_code"
const val GRANT_FACEBOOK = "fb_auth"
const val GRANT_GOOGLE = "gg_auth"
const val GRANT_APPLE = "apl_auth"
const val GRANT_CUSTOM_TOKEN = "cktok_login"
const val GRANT_PASSWORD = "password"
const val GRANT_CLIENT_CREDENTIALS = "client_credentials"
const val GRANT_REFRESH_TOKEN = "refresh_token"

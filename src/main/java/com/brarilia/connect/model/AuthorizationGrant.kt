package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Only grantType is required. The rest default to null, so one class can serve requests that set
 * different subsets of fields.
 */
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

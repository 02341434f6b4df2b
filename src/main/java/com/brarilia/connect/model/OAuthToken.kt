/*
 * Holds an OAuth token that Gson maps from snake_case JSON keys; grantType and date stay mutable
 * so they can be set after parsing, and date defaults to 0.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

data class OAuthToken(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("refresh_token") val refreshToken: String,
        @SerializedName("expires_in") val expiresIn: Long,
        @SerializedName("token_type") val tokenType: String,
        @SerializedName("scope") val scope: String,
        @SerializedName("device_token") val deviceToken: String,
        @SerializedName("grant_type") var grantType: String,
        @SerializedName("date") var date: Long = 0L)

/**
 * Every string field is empty and both numbers are zero.
 */
val EMPTY_OAUTH_TOKEN = OAuthToken("", "", 0, "", "", "", "")

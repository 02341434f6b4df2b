package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * OAuth error body; either field may be absent.
 */
internal class OAuthError(
        @SerializedName("error") val error: String? = null,
        @SerializedName("error_description") val errorDescription: String? = null)

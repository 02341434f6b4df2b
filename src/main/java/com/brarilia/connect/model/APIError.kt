/*
 * Gson model of one listed error; code alone is nullable, and parseError replaces a null code with
 * an empty string.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

internal class APIError(
        @SerializedName("status") val status: String,
        @SerializedName("code") val code: String? = null,
        @SerializedName("detail") val detail: String,
        @SerializedName("title") val title: String)

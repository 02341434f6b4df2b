/*
 * Gson model of an app's attributes, extending Attributes; all four fields are mutable, nullable
 * and default to null.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

data class AppAttributes(
        @SerializedName("name") var name: String? = null,
        @SerializedName("type") var type: String? = null,
        @SerializedName("prototype") var prototype: String? = null,
        @SerializedName("service") var service: String? = null
) : Attributes()

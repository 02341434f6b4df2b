/*
 * Mutable Gson model of an action's attributes, extending Attributes. Every parameter has a
 * default, so Kotlin also generates a no-argument constructor. custom starts as an empty JSON
 * object rather than null, while the status, error and date fields start as null.
 */
package com.brarilia.connect.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class ActionAttributes(
        @SerializedName("action_type") var actionType: String? = null,
        @SerializedName("status") var status: String? = null,
        @SerializedName("error_code") var errorCode: String? = null,
        @SerializedName("error_description") var errorDescription: String? = null,
        @SerializedName("custom") var custom: JsonObject = JsonObject(),
        @SerializedName("date_added") var dateAdded: String? = null,
        @SerializedName("date_updated") var dateUpdated: String? = null
) : Attributes()

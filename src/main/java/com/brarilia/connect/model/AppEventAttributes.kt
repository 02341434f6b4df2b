/*
 * Maps one app event for Gson, with each field read and written under the JSON key in its
 * SerializedName annotation.
 */
package com.brarilia.connect.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * All six fields default to null, and parameters and experiments stay as raw JSON trees.
 */
data class AppEventAttributes(
        @SerializedName("event_type") var eventType: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("parameters") var parameters: JsonObject? = null,
        @SerializedName("experiments") var experiments: JsonArray? = null,
        @SerializedName("service") var service: String? = null,
        @SerializedName("timestamp") var timestamp: String? = null
) : Attributes()

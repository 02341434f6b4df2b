/*
 * Holds one resource entry mapped by Gson, carrying its id, type, relationships and attributes.
 */
package com.brarilia.connect.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * attributes is kept as an unparsed JsonObject rather than bound to any typed attributes class.
 */
data class GenericData(
    @SerializedName("relationships")
    var relationships: Relationships? = null,
    @SerializedName("attributes")
    var attributes: JsonObject? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("id")
    var id: String? = null
)

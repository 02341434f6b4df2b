/*
 * Pairs a resource type with an id under the JSON keys type and id.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

@ResourceTag
data class RelationshipData(@SerializedName("type") var type: String, @SerializedName("id") var id: String)

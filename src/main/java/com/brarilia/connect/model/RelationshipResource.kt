/*
 * Wraps a single RelationshipData under the JSON key data.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

@ResourceTag
data class RelationshipResource(@SerializedName("data") var data: RelationshipData)

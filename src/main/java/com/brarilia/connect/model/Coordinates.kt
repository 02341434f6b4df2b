/*
 * Holds a latitude and longitude with an optional address; Gson reads and writes them under the
 * same-named JSON keys.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

data class Coordinates(
        @SerializedName("latitude")
        var latitude: Double,
        @SerializedName("longitude")
        var longitude: Double,
        @SerializedName("address")
        var address: String? = null
)

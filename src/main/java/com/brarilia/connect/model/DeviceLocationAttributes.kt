/*
 * Holds one device location reading as Gson-mapped properties, with position as Coordinates and
 * accuracy and timestamp kept raw.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * locationPermissions is the only non-nullable field, defaulting to true.
 */
data class DeviceLocationAttributes(

    @SerializedName("location")
    var location: Coordinates? = null,
    @SerializedName("accuracy")
    var accuracy: Int? = null,
    @SerializedName("timestamp")
    var timestamp: String? = null,
    @SerializedName("location_permissions")
    var locationPermissions: Boolean = true
) : Attributes()

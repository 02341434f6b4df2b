/*
 * Holds a device's descriptive fields as Gson-mapped properties, each bound by @SerializedName to
 * a snake_case JSON key, and extends Attributes so it can serve as the typed attribute class for
 * the device resources.
 */
package com.brarilia.connect.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every property is mutable, nullable and defaulted, so an instance can be built with no
 * arguments; hidden and locked default to false, all others to null. Dates and versions stay plain
 * strings, and others remains a raw JsonObject.
 */
data class DeviceAttributes(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("alias")
    var alias: String? = null,
    @SerializedName("brand")
    var brand: String? = null,
    @SerializedName("hardware_id")
    var hardwareId: String? = null,
    @SerializedName("date_added")
    var dateAdded: String? = null,
    @SerializedName("date_updated")
    var dateUpdated: String? = null,
    @SerializedName("date_churned")
    var dateChurned: String? = null,
    @SerializedName("state")
    var state: String? = null,
    @SerializedName("os")
    var os: String? = null,
    @SerializedName("others")
    var others: JsonObject? = null,
    @SerializedName("model")
    var model: String? = null,
    @SerializedName("country")
    var country: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("hidden")
    var hidden: Boolean? = false,
    @SerializedName("os_version")
    var osVersion: String? = null,
    @SerializedName("download_source")
    var downloadSource: String? = null,
    @SerializedName("agent_version")
    var agentVersion: String? = null,
    @SerializedName("agent_language")
    var agentLanguage: String? = null,
    @SerializedName("os_type")
    var osType: String? = null,
    @SerializedName("locked")
    var locked: Boolean? = false,
    @SerializedName("tracking_id")
    var trackingId: String? = null,
    @SerializedName("last_online")
    var lastOnline: String? = null
) : Attributes()

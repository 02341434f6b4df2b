/*
 * Holds one Wi-Fi entry. Gson maps the JSON key "bSsid" to bssid.
 */
package com.brarilia.vpn.services

import com.google.gson.annotations.SerializedName

data class WifiData(
    @SerializedName("ssid")
    var ssid: String,
    @SerializedName("bSsid")
    var bssid: String
)

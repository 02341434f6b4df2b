/*
 * Holds the stored Wi-Fi settings. The entries in wifiList are the whitelist that
 * ForegroundService matches by BSSID.
 */
package com.brarilia.vpn.services

import com.google.gson.annotations.SerializedName

data class WifiManagerPersistentData(
    @SerializedName("detectionEnabled")
    var detectionEnabled: Boolean,
    @SerializedName("wifiList")
    var whitelistedWifiList: List<WifiData>
)

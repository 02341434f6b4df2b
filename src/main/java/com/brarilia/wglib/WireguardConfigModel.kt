/*
 * Holds WireGuard client and server settings, whose JSON key names Gson takes from SerializedName,
 * such as client_ipv4 and handshake_ttl.
 */
package com.brarilia.wglib

import com.google.gson.annotations.SerializedName

/**
 * Every field is a mutable string defaulting to empty, so a key missing from the JSON leaves that
 * field empty, and port and keepalive must be parsed before any numeric use.
 */
data class WireguardConfigModel(
    // Private IP
    @SerializedName("client_ipv4")
    var ipv4Address: String = "",
    @SerializedName("pubkey")
    var pubkey: String = "",
    // Mask
    @SerializedName("netmask_ipv4")
    var ipv4Netmask: String = "",
    // DNS
    @SerializedName("dns_ipv4")
    var ipv4Dns: String = "",
    @SerializedName("client_ipv6")
    var ipv6Address: String = "",
    // Mask
    @SerializedName("netmask_ipv6")
    var ipv6Netmask: String = "",
    // DNS
    @SerializedName("dns_ipv6")
    var ipv6Dns: String = "",
    // Endpoint
    @SerializedName("server")
    var endpoint: String = "",
    @SerializedName("port")
    var endpointPort: String = "",
    @SerializedName("handshake_ttl")
    var persistentKeepalive: String = ""
)

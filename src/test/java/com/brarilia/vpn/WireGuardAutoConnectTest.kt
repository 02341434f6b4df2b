package com.brarilia.vpn

import com.brarilia.standin.WireGuardAuthServer
import org.junit.Assert.assertEquals
import org.junit.Test

class WireGuardAutoConnectTest : HostTest() {
    @Test
    fun withWireGuardChosenAWifiOutsideTheWhitelistConnectsThroughTheAuthServerWithoutAsking() {
        val server = WireGuardAuthServer(8443)
        server.start()
        WireGuardAuthServer.installClientTrust()
        try {
            host.call("android", "vpn-consent-given")
            host.call("android", "pref", "current_vpn_protocol=WireGuard")
            host.call("android", "pref", """wifiPersistentData={"detectionEnabled":true,"wifiList":[]}""")
            host.call("service", "start", """{"title":"t","description":"d","server":"127.0.0.1","deviceid":"dev-7","authorization":"a"}""")
            host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
            assertEquals("connected", events("status").last())
            assertEquals(emptyList<Int>(), host.consentRequests)
            host.call("android", "wifi-lose")
            assertEquals("disconnected", events("status").last())
        } finally {
            server.stop()
        }
    }

    @Test
    fun withoutConsentTheTunnelStaysDownAndWithoutAServerNothingIsConnectedNorTornDown() {
        val server = WireGuardAuthServer(8443)
        server.start()
        WireGuardAuthServer.installClientTrust()
        try {
            host.call("android", "pref", "current_vpn_protocol=WireGuard")
            host.call("android", "pref", """wifiPersistentData={"detectionEnabled":true,"wifiList":[]}""")
            host.call("service", "start", """{"title":"t","description":"d","server":"127.0.0.1","deviceid":"dev-7","authorization":"a"}""")
            host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
            assertEquals("disconnected", events("status").last())
            assertEquals("disconnected", host.call("vpn", "getStatus"))
            host.call("vpn", "disconnect")
            host.call("service", "start", """{"title":"t","description":"d","server":"","deviceid":"dev-7","authorization":"a"}""")
            host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
            host.call("vpn", "connect", """{"protocolType":"wg","auth":{"server_address":"${server.authUrl()}","authentication":"a","body":{"device_id":"dev-7"}}}""")
            host.call("android", "wifi-lose")
            assertEquals("connected", host.call("vpn", "getStatus"))
        } finally {
            server.stop()
        }
    }
}

/*
 * Tests Wi-Fi driven connecting with WireGuard chosen. Before each test, a local auth server
 * starts on fixed port 8443 and its certificate is trusted. The protocol preference is set, and
 * Wi-Fi detection is switched on with an empty list. Each test then starts the service with only a
 * host address as the server, and joins or loses a Wi-Fi network.
 */
package com.brarilia.vpn

import com.brarilia.standin.WireGuardAuthServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class WireGuardAutoConnectTest : HostTest() {
    private val server = WireGuardAuthServer(8443)

    @Before
    fun startServerAndChooseWireGuard() {
        server.start()
        WireGuardAuthServer.installClientTrust()
        host.call("android", "pref", "current_vpn_protocol=WireGuard")
        // Detection is on and wifiList is empty, so the network joined later is not on the list.
        host.call("android", "pref", """wifiPersistentData={"detectionEnabled":true,"wifiList":[]}""")
    }

    @After
    fun stopServer() = server.stop()

    private fun startService(address: String) =
        host.call("service", "start", """{"title":"t","description":"d","server":"$address","deviceid":"dev-7","authorization":"a"}""")

    @Test
    fun withWireGuardChosenAWifiOutsideTheWhitelistConnectsThroughTheAuthServerWithoutAsking() {
        // Consent is given up front, so the join must connect without any consent request being
        // recorded.
        host.call("android", "vpn-consent-given")
        startService("127.0.0.1")
        host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
        assertEquals("connected", events("status").last())
        assertEquals(emptyList<Int>(), host.consentRequests)
        host.call("android", "wifi-lose")
        assertEquals("disconnected", events("status").last())
    }

    @Test
    fun withoutConsentTheTunnelStaysDownAndWithoutAServerNothingIsConnectedNorTornDown() {
        // Without consent, joining Wi-Fi must leave both the last status event and getStatus at
        // disconnected.
        startService("127.0.0.1")
        host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
        assertEquals("disconnected", events("status").last())
        assertEquals("disconnected", host.call("vpn", "getStatus"))
        host.call("vpn", "disconnect")
        // The service is restarted with an empty server. The Wi-Fi join then brings nothing up, a
        // manual connect does, and losing Wi-Fi must leave that tunnel connected.
        startService("")
        host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
        host.call("vpn", "connect", """{"protocolType":"wg","auth":{"server_address":"${server.authUrl()}","authentication":"a","body":{"device_id":"dev-7"}}}""")
        host.call("android", "wifi-lose")
        assertEquals("connected", host.call("vpn", "getStatus"))
    }
}

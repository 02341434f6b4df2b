/*
 * Drives Wi-Fi auto-connect through the host's channel calls: VPN consent is given, the Wi-Fi
 * preference turns detection on and whitelists one network, and the service is started. Joining a
 * network outside the whitelist then moves the status to connected, losing that network moves it
 * to disconnected, and joining the whitelisted network emits no status event.
 */
package com.brarilia.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoConnectTest : HostTest() {
    @Test
    fun aWifiOutsideTheWhitelistStartsOpenVpnAndLosingItDisconnectsAWhitelistedOneConnectsNothing() {
        host.call("android", "vpn-consent-given")
        // The whitelisted entry carries both the SSID and the BSSID that the later wifi-join
        // sends.
        host.call("android", "pref", """wifiPersistentData={"detectionEnabled":true,"wifiList":[{"ssid":"Home","bSsid":"0a:00:00:00:00:02"}]}""")
        host.call("service", "start", """{"title":"t","description":"d","server":"127.0.0.1","deviceid":"d","authorization":"a"}""")
        host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
        assertEquals("connected", events("status").last())
        host.call("android", "wifi-lose")
        assertEquals("disconnected", events("status").last())
        // Clears the output so events("status") sees only what follows the join.
        printed.clear()
        host.call("android", "wifi-join", "Home 0a:00:00:00:00:02")
        assertTrue(events("status").isEmpty())
    }
}

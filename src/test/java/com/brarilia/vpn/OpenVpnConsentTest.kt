/*
 * If VPN consent is refused, connect still answers true and asks for consent once, yet no status
 * event ever reports connected.
 */
package com.brarilia.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OpenVpnConsentTest : HostTest() {
    @Test
    fun deniedConsentStartsNothing() {
        host.grantVpnConsent = false
        assertEquals("true", host.call("vpn", "connect", OpenVpnConnectTest.OPENVPN_CONFIG))
        assertEquals(1, host.consentRequests.size)
        assertTrue(events("status").none { it == "connected" })
    }
}

/*
 * Runs an OpenVPN connect and disconnect through the host's vpn channel. It checks the single
 * consent request recorded, the status events emitted and the getStatus answers. OPENVPN_CONFIG is
 * also the connect payload of the other OpenVPN tests.
 */
package com.brarilia.vpn

import com.brarilia.vpn.openvpn.OpenVpnController
import org.junit.Assert.assertEquals
import org.junit.Test

class OpenVpnConnectTest : HostTest() {
    @Test
    fun connectAfterConsentReportsConnectedThenDisconnectReportsDisconnected() {
        assertEquals("true", host.call("vpn", "connect", OPENVPN_CONFIG))
        assertEquals(listOf(OpenVpnController.START_PROFILE_BYUUID), host.consentRequests)
        assertEquals("connected", events("status").last())
        assertEquals("connected", host.call("vpn", "getStatus"))
        assertEquals("true", host.call("vpn", "disconnect"))
        // Disconnect must emit disconnecting and then disconnected, so the last two status events
        // are checked in that order.
        assertEquals(listOf("disconnecting", "disconnected"), events("status").takeLast(2))
        assertEquals("disconnected", host.call("vpn", "getStatus"))
    }

    companion object {
        const val OPENVPN_CONFIG = """{"protocolType":"openvpn","server":"vpn1.example.invalid","userName":"ann","password":"s3cret"}"""
    }
}

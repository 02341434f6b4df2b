/*
 * Connects over WireGuard against a local auth server on a port chosen at run time. It checks that
 * consent was requested exactly once, with code 22, and that the last status event is connected.
 * The server is stopped even if an assertion fails.
 */
package com.brarilia.vpn

import com.brarilia.standin.WireGuardAuthServer
import org.junit.Assert.assertEquals
import org.junit.Test

class WireGuardConsentTest : HostTest() {
    @Test
    fun consentIsAskedWithRequest22AndAGrantedResultConnectsAgain() {
        val server = WireGuardAuthServer(0)
        server.start()
        WireGuardAuthServer.installClientTrust()
        try {
            assertEquals("true", host.call("vpn", "connect",
                """{"protocolType":"wg","auth":{"server_address":"${server.authUrl()}","authentication":"a","body":{"device_id":"d"}}}"""))
            assertEquals(listOf(22), host.consentRequests)
            assertEquals("connected", events("status").last())
        } finally {
            server.stop()
        }
    }
}

/*
 * With WireGuard chosen, each host.comeBack emits the current tunnel status: disconnected before
 * any connect and, after a connect, only connected. printed is cleared before the second comeBack
 * so that events holds only what that call emitted.
 */
package com.brarilia.vpn

import com.brarilia.standin.WireGuardAuthServer
import org.junit.Assert.assertEquals
import org.junit.Test

class WireGuardStatusTest : HostTest() {
    @Test
    fun withWireGuardChosenTheStatusFollowsTheTunnel() {
        val server = WireGuardAuthServer(0)
        server.start()
        WireGuardAuthServer.installClientTrust()
        try {
            host.call("android", "pref", "current_vpn_protocol=WireGuard")
            host.comeBack()
            assertEquals("disconnected", events("status").last())
            host.call("vpn", "connect",
                """{"protocolType":"wg","auth":{"server_address":"${server.authUrl()}","authentication":"a","body":{"device_id":"d"}}}""")
            printed.clear()
            host.comeBack()
            assertEquals(listOf("connected"), events("status"))
        } finally {
            server.stop()
        }
    }
}

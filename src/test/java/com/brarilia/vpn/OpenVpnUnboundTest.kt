/*
 * A host launched without binding the engine must answer false to connect. Its output still goes
 * to the shared printed list.
 */
package com.brarilia.vpn

import com.brarilia.vpn.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test

class OpenVpnUnboundTest : HostTest() {
    @Test
    fun connectBeforeTheEngineIsBoundAnswersFalse() {
        val unbound = Host { printed.add(it) }.launch(bindEngine = false)
        assertEquals("false", unbound.call("vpn", "connect", OpenVpnConnectTest.OPENVPN_CONFIG))
    }
}

/*
 * Connects and disconnects a WireGuard tunnel named Brarilia through the vpn channel against a
 * local auth server. It checks the saved preferences, the tunnel state, the peer the server holds
 * for the device and the status events. Two further tests use bad sources, a path the auth server
 * does not serve and a plain HTTP page that answers HTML. Both must leave no tunnel and report
 * disconnected.
 */
package com.brarilia.vpn

import android.content.Context
import androidx.preference.PreferenceManager
import com.brarilia.standin.WireGuardAuthServer
import com.brarilia.wglib.WireguardConnectionHandler
import com.sun.net.httpserver.HttpServer
import com.wireguard.android.backend.Tunnel
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class WireGuardTest : HostTest() {
    private val server = WireGuardAuthServer(0)

    @Before
    fun startServer() {
        server.start()
        WireGuardAuthServer.installClientTrust()
    }

    @After
    fun stopServer() = server.stop()

    private fun connectJson(url: String) =
        """{"protocolType":"wg","auth":{"server_address":"$url","authentication":"Bearer t0k","body":{"device_id":"dev-1"}}}"""

    /**
     * Looks up the tunnel by name in the tunnel manager. The result is null once the tunnel is
     * deleted or if it was never made; the !! fails the test if no manager exists.
     */
    private fun tunnel() = WireguardConnectionHandler.getTunnelManager()!!.tunnels.get()["Brarilia"]

    @Test
    fun connectFetchesAConfigAndBringsTheTunnelUpThenDisconnectDeletesIt() {
        assertEquals("true", host.call("vpn", "connect", connectJson(server.authUrl())))
        val prefs = PreferenceManager.getDefaultSharedPreferences(host.app)
        // Connect must have saved the auth URL, the device id and the authentication value in the
        // default preferences.
        assertEquals(listOf(server.authUrl(), "dev-1", "Bearer t0k"),
            listOf("server_address", "device_id", "authentication").map { prefs.getString(it, null) })
        assertEquals(Tunnel.State.UP, tunnel()!!.state)
        assertNotNull(server.peer("dev-1"))
        assertEquals("connected", events("status").last())
        assertEquals("connected", host.call("vpn", "getStatus"))

        assertEquals("true", host.call("vpn", "disconnect"))
        assertEquals("disconnected", events("status").last())
        assertNull(tunnel())
        assertEquals("disconnected", host.call("vpn", "getStatus"))
    }

    @Test
    fun anAddressTheServerDoesNotServeMakesNoTunnel() {
        assertEquals("true", host.call("vpn", "connect", connectJson(server.baseUrl() + "v1/other")))
        assertNull(tunnel())
        assertEquals("disconnected", host.call("vpn", "getStatus"))
    }

    @Test
    fun aReplyThatIsNoConfigConnectsNothingAndIsReportedDisconnected() {
        // A plain HTTP server on a port chosen at run time that answers every path with 200 and an
        // HTML body.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("<html>Down for maintenance</html>".toByteArray()) }
        }
        page.start()
        try {
            assertEquals("disconnected", host.call("vpn", "getStatus"))
            // Cleared after the first getStatus so that events holds only what the connect
            // emitted.
            printed.clear()
            assertEquals("true", host.call("vpn", "connect", connectJson("http://127.0.0.1:${page.address.port}/v1/wg/auth")))
            assertNull(tunnel())
            assertEquals(listOf("disconnected"), events("status"))
        } finally {
            page.stop(0)
        }
    }
}

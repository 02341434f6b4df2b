package com.brarilia.wglib

import com.wireguard.android.backend.Backend
import java.util.concurrent.CompletableFuture

/**
 * Holds the tunnel manager and the WireGuard backend; Application sets both up when it starts.
 */
object WireguardConnectionHandler {
    @get:JvmName("tunnelManager")
    var tunnelManager: TunnelManager? = null

    val backendAsync = CompletableFuture<Backend>()

    fun getTunnelManager(): TunnelManager? = tunnelManager
}

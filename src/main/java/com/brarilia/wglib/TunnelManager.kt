/*
 * Tunnels live only in memory, sorted by name; create checks the name and its uniqueness and
 * starts a tunnel DOWN without touching the backend. State changes wait on
 * WireguardConnectionHandler.backendAsync, so they run only after Application completes it.
 */
package com.brarilia.wglib

import com.brarilia.wglib.databinding.ObservableSortedKeyedArrayList
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/**
 * Keeps the tunnels by name and changes their states through the WireGuard backend.
 */
class TunnelManager {
    private val tunnelList = ObservableSortedKeyedArrayList<String, ObservableTunnel>()

    /**
     * Already complete, since the list exists from construction; it hands out the same live list.
     */
    val tunnels: CompletableFuture<ObservableSortedKeyedArrayList<String, ObservableTunnel>> =
        CompletableFuture.completedFuture(tunnelList)

    fun create(name: String, config: Config): CompletableFuture<ObservableTunnel> {
        if (Tunnel.isNameInvalid(name))
            return CompletableFuture.failedFuture(IllegalArgumentException("Invalid name"))
        // A duplicate name fails the returned future instead of throwing.
        if (tunnelList[name] != null)
            return CompletableFuture.failedFuture(IllegalArgumentException("Tunnel $name already exists"))
        val tunnel = ObservableTunnel(this, name, config, Tunnel.State.DOWN)
        tunnelList.add(tunnel)
        return CompletableFuture.completedFuture(tunnel)
    }

    fun delete(tunnel: ObservableTunnel): CompletionStage<Void> {
        // An UP tunnel is brought DOWN first; removal happens only if that succeeds, because a
        // failed stage skips thenAccept.
        val down = if (tunnel.state == Tunnel.State.UP) setTunnelState(tunnel, Tunnel.State.DOWN)
        else CompletableFuture.completedFuture(tunnel.state)
        return down.thenAccept { tunnelList.remove(tunnel) }
    }

    fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): CompletionStage<Tunnel.State> =
        WireguardConnectionHandler.backendAsync.thenApply { backend ->
            backend.setState(tunnel, state, tunnel.config).also { tunnel.onStateChange(it) }
        }
}

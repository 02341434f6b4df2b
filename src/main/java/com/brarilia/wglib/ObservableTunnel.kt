/*
 * Binds a tunnel name and config to the manager that created it; state changes and deletion are
 * forwarded to TunnelManager, which records the backend's answer through onStateChange.
 */
package com.brarilia.wglib

import com.brarilia.vpn.wireguard.databinding.Keyed
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.CompletionStage

/**
 * A tunnel kept by [TunnelManager]; its state is the one the backend last reported.
 */
class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    override val key: String,
    val config: Config,
    state: Tunnel.State
) : Tunnel, Keyed<String> {
    var state: Tunnel.State = state
        private set

    override fun getName(): String = key

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }

    /**
     * Completes with the state the backend returned, not necessarily the one requested.
     */
    fun setStateAsync(state: Tunnel.State): CompletionStage<Tunnel.State> = manager.setTunnelState(this, state)

    fun delete(): CompletionStage<Void> = manager.delete(this)
}

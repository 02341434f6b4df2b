/*
 * Stand-in for the WireGuard tunnel device: the native part of com.wireguard.android.backend.GoBackend
 * (libwg-go and the VPN interface it opens) can't run here. This Robolectric shadow keeps each
 * tunnel's state instead; no tunnel is made. As the device does, it brings no tunnel up without VPN
 * consent. Apply it with
 * @Config(shadows = [ShadowGoBackend::class], instrumentedPackages = ["com.wireguard.android.backend"]).
 */
package com.brarilia.standin

import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    private val states = mutableMapOf<String, Tunnel.State>()
    private lateinit var context: Context

    @Implementation
    protected fun __constructor__(context: Context) {
        this.context = context
    }

    @Implementation
    protected fun getRunningTunnelNames(): Set<String> =
        states.filterValues { it == Tunnel.State.UP }.keys.toSet()

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    @Implementation
    protected fun getVersion(): String = "stand-in"

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(getState(tunnel) == Tunnel.State.DOWN) else state
        if (target == Tunnel.State.UP && config == null) throw IllegalArgumentException("No config")
        if (target == Tunnel.State.UP && VpnService.prepare(context) != null)
            throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
        states[tunnel.name] = target
        tunnel.onStateChange(target)
        return target
    }
}

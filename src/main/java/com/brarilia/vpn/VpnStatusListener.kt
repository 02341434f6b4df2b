/*
 * Receives each VPN state change as a plain string.
 */
package com.brarilia.vpn

interface VpnStatusListener {
    fun updateStatus(state: String)
}

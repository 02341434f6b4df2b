/*
 * Contract for a VPN controller: activity lifecycle hooks, connecting with a VpnConfig,
 * disconnecting and reading the status as text.
 */
package com.brarilia.vpn

import android.app.Activity

interface IVpnController {
    fun onStart(activity: Activity?)
    fun onStop(activity: Activity)
    fun startProfile()
    fun connect(config: VpnConfig): Boolean
    fun disconnect(): Boolean
    fun getStatus(): String
    fun createVpnProfile(config: VpnConfig): Boolean
}

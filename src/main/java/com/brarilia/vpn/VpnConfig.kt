package com.brarilia.vpn

import android.content.Context
import com.google.gson.Gson

private const val PREFERENCES = "BrariliaVPNSharedPreferences"
private const val CONFIG_KEY = "vpnConfig"

/**
 * Server and credentials of an OpenVPN connect call; the JSON keys are the property names.
 */
data class VpnConfig(
    val server: String = "",
    val userName: String = "",
    val password: String = ""
)

fun parseConfig(config: String): VpnConfig = Gson().fromJson(config, VpnConfig::class.java)

fun saveConfig(config: String, context: Context) {
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(CONFIG_KEY, config).apply()
}

/**
 * The last saved config, or "" when none was saved.
 */
fun getConfig(context: Context): String? =
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(CONFIG_KEY, "")

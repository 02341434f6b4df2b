package com.brarilia.vpn.start

import com.brarilia.standin.ShadowGoBackend
import com.brarilia.standin.WireGuardAuthServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app as Android and Flutter would, then plays the Dart side: for each
 * `CHANNEL METHOD [ARGUMENT]` on the command line it sends METHOD with ARGUMENT on
 * com.brarilia.vpn/CHANNEL and prints the reply, printing every event of the status and wifi event
 * channels as it comes. The pseudo channel `android` plays Android's part (see README).
 */
object Start {
    val CHANNELS = setOf("vpn", "device", "cma", "execute", "captcha", "service", "android")

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("start.args", args.joinToString("\u0000"))
        val result = JUnitCore().run(Run::class.java)
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** Splits the command line into calls: a word that names a channel starts the next call. */
    fun calls(args: List<String>): List<List<String>> {
        val calls = mutableListOf<MutableList<String>>()
        var i = 0
        while (i < args.size) {
            val call = mutableListOf(args[i], args.getOrElse(i + 1) { "" })
            i += 2
            if (i < args.size && (args[i] !in CHANNELS || call[0] == "execute")) call.add(args[i++])
            calls.add(call)
        }
        return calls
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], shadows = [ShadowGoBackend::class], instrumentedPackages = ["com.wireguard.android.backend"])
    class Run {
        @Test
        fun run() {
            val args = System.getProperty("start.args").orEmpty().split("\u0000").filter { it.isNotEmpty() }
            val wireGuard = WireGuardAuthServer(8443).apply { start() }
            WireGuardAuthServer.installClientTrust()
            try {
                val host = Host().launch()
                calls(args).forEach { host.call(it[0], it[1], it.getOrNull(2)) }
            } finally {
                wireGuard.stop()
            }
        }
    }
}

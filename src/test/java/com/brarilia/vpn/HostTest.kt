package com.brarilia.vpn

import com.brarilia.standin.ShadowGoBackend
import com.brarilia.vpn.start.Host
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base of the app's tests: the app started as Android and Flutter would, through the start's host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowGoBackend::class], instrumentedPackages = ["com.wireguard.android.backend"])
abstract class HostTest {
    val printed = mutableListOf<String>()
    val host by lazy { Host { printed.add(it) }.launch() }

    fun events(channel: String) = printed.filter { it.startsWith("EVENT $channel: ") }.map { it.substringAfter(": ") }
}

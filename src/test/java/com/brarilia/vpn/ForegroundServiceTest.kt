/*
 * Starts the foreground service through the host and checks three things: the notification shows
 * the given title and description, Wi-Fi joins and losses are reported as "wifi" events, and once
 * the service is stopped a later join reports nothing.
 */
package com.brarilia.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ForegroundServiceTest : HostTest() {
    @Test
    fun startShowsTheNotificationAndReportsWifiUntilStopped() {
        assertEquals("true", host.call("service", "start",
            """{"title":"Wi-Fi guard","description":"Watching networks","server":"127.0.0.1","deviceid":"d","authorization":"a"}"""))
        assertTrue(printed.contains("NOTIFICATION Wi-Fi guard: Watching networks"))
        host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
        host.call("android", "wifi-lose")
        // The SSID arrives wrapped in quotes, which appear escaped inside the JSON, while a loss
        // event carries only the state.
        assertEquals(listOf("""{"state":"connected","ssid":"\"Cafe\"","bssid":"0a:00:00:00:00:01"}""", """{"state":"disconnected"}"""),
            events("wifi"))
        assertEquals("true", host.call("service", "stop"))
        host.call("android", "wifi-join", "Cafe 0a:00:00:00:00:01")
        // A join after stop adds no event, so the count stays at the two from before.
        assertEquals(2, events("wifi").size)
    }
}

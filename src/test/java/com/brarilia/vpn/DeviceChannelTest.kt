/*
 * Queries the device channel: deviceInfo returns JSON giving the OS as android, the type as phone,
 * a non-empty id and name, brand, osVersion and model keys, while a method the channel doesn't
 * know gets "not implemented".
 */
package com.brarilia.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceChannelTest : HostTest() {
    @Test
    fun deviceInfoDescribesThePhoneAndUnknownMethodsAreNotImplemented() {
        val info = JSONObject(host.call("device", "deviceInfo"))
        assertEquals("android", info.getString("os"))
        assertEquals("phone", info.getString("type"))
        assertTrue(info.getString("id").isNotEmpty())
        listOf("name", "brand", "osVersion", "model").forEach { assertTrue(it, info.has(it)) }
        assertEquals("not implemented", host.call("device", "nothing"))
    }
}

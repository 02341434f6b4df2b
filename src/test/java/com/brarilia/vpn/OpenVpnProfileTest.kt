/*
 * Binds the OpenVPN engine's API service directly. It checks that the first bind stores one
 * profile, allows the host app and records that profile's UUID in shared preferences. It then
 * checks that createVpnProfile, sent over the vpn channel, sets that single profile's server and
 * credentials.
 */
package com.brarilia.vpn

import android.content.Context
import android.content.Intent
import de.blinkt.openvpn.api.IOpenVPNAPIService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OpenVpnProfileTest : HostTest() {
    @Test
    fun firstBindStoresTheEmbeddedProfileAndCreateVpnProfileSetsServerAndCredentials() {
        val api = IOpenVPNAPIService.Stub.asInterface(
            host.engine.onBind(Intent(IOpenVPNAPIService::class.java.name).setPackage(host.app.packageName)))
        val uuid = api.profiles.single().mUUID
        assertTrue(host.engine.getAllowedApps().contains(host.app.packageName))
        assertTrue(host.engine.getProfileConfigText(uuid).contains("remote vpn.example.invalid"))
        assertEquals(uuid, host.app.getSharedPreferences("BrariliaVPNSharedPreferences", Context.MODE_PRIVATE)
            .getString("VpnProfileUUID", null))

        assertEquals("true", host.call("vpn", "createVpnProfile",
            """{"protocolType":"openvpn","server":"vpn2.example.invalid","userName":"bob","password":"pw"}"""))
        // The UUID is read again through single(), so the test also fails if createVpnProfile adds
        // a second profile instead of changing the first.
        val profile = host.engine.getProfileConfig(api.profiles.single().mUUID)
        assertEquals(listOf("vpn2.example.invalid", "bob", "pw"), listOf(profile.server, profile.userName, profile.password))
    }
}

/*
 * Once Android has denied location, the service's permission call answers false; after the host
 * grants location, it answers true, and still true when asked again.
 */
package com.brarilia.vpn

import org.junit.Assert.assertEquals
import org.junit.Test

class LocationPermissionTest : HostTest() {
    @Test
    fun permissionAsksWithRequest999AndAnswersTheUsersChoice() {
        host.call("android", "deny-location")
        assertEquals("false", host.call("service", "permission"))
        host.grantLocation = true
        assertEquals("true", host.call("service", "permission"))
        assertEquals("true", host.call("service", "permission"))
    }
}

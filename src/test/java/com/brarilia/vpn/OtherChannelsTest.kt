/*
 * Covers three channels. A cma check compares a country code, ignoring case, with the network
 * country and the default locale's country. Execute runs a shell command and returns its output.
 * Captcha start returns a non-empty token.
 */
package com.brarilia.vpn

import android.content.Context
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class OtherChannelsTest : HostTest() {
    @Test
    fun cmaMatchesTheNetworkOrTheLocaleCountryIgnoringCase() {
        Locale.setDefault(Locale.US)
        shadowOf(host.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("de")
        assertEquals("true", host.call("cma", "check", "DE"))
        assertEquals("true", host.call("cma", "check", "us"))
        // FR matches neither the network country (de) nor the locale's country (US), so the check
        // answers false.
        assertEquals("false", host.call("cma", "check", "FR"))
    }

    @Test
    fun executeAnswersTheCommandsOutput() {
        assertEquals("hello\n", host.call("execute", "execute", "echo hello"))
        // Any command name other than execute answers "not implemented".
        assertEquals("not implemented", host.call("execute", "other", "echo hello"))
    }

    @Test
    fun captchaStartAnswersATokenFromTheClient() {
        assertNotEquals("", host.call("captcha", "start"))
    }
}

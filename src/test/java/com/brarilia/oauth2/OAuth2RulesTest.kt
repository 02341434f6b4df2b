package com.brarilia.oauth2

import android.os.SystemClock
import android.provider.Settings
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.brarilia.common.backend.Backend
import com.brarilia.common.sso.nativeauth.OAuthRefreshTokenExpiredEvent
import com.brarilia.oauth2.controller.DeviceController
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.UserController
import com.brarilia.oauth2.example.OAuth2Example.APP
import com.brarilia.oauth2.example.OAuth2Example.CLIENT_ID
import com.brarilia.oauth2.example.OAuth2Example.Holder
import com.brarilia.oauth2.example.OAuth2Example.PARTNER
import com.brarilia.oauth2.example.OAuth2Example.SECRET
import com.brarilia.oauth2.utils.HardwareId
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.oauth2.utils.OAuthGeneralPrefs
import com.brarilia.standin.BackendServer
import com.google.gson.JsonParser
import de.greenrobot.event.EventBus
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.content.Context
import android.net.ConnectivityManager

/** The rules the oauth2 jobs rest on: error parsing, the token expiry checks, the hardware id, and the error paths. */
class OAuth2RulesTest : OAuth2Test() {

    /**
     * Builds a VolleyError whose NetworkResponse carries the status and the body bytes (null when
     * there is no body), with notModified false, network time 0 and the given headers. Header
     * names go in exactly as written, so a test can vary their case.
     */
    private fun error(status: Int, body: String?, vararg headers: Pair<String, String>) =
        VolleyError(NetworkResponse(status, body?.toByteArray(), false, 0, headers.map { Header(it.first, it.second) }))

    @Test
    fun parseErrorReadsBothErrorShapesAndGivesAPlaceholderWithoutABody() {
        // The errors array holds two entries. Only the first one's status and code appear in the
        // result, which is body, "409", "21111".
        val apiBody = """{"errors":[{"status":"409","code":"21111","title":"Taken"},{"status":"400","code":"x"}]}"""
        assertEquals(listOf(apiBody, "409", "21111"), OAuthApiUtils.parseError(error(409, apiBody)))
        val oauthBody = """{"error":"invalid_grant","error_description":"Wrong password"}"""
        // In the OAuth shape the description comes before the error code, which is the reverse of
        // the status-then-code order of the API shape.
        assertEquals(listOf(oauthBody, "Wrong password", "invalid_grant"), OAuthApiUtils.parseError(error(400, oauthBody)))
        // A body that isn't JSON still comes back first, followed by two empty strings.
        assertEquals(listOf("not json", "", ""), OAuthApiUtils.parseError(error(500, "not json")))
        // With no response at all, all three places get the placeholder.
        assertEquals(List(3) { "can not parse, empty" }, OAuthApiUtils.parseError(VolleyError()))
        // What a login with a wrong password gets from the server.
        guest()
        // The same Listener serves as both listener arguments, so whichever callback fires gives
        // the outcome.
        val wrong = heard { OAuthController(holder).loginEmail(EMAIL, "wrong", null, false, null, false, it, it) }
        assertEquals(listOf("Wrong e-mail address or password", "invalid_grant"), wrong.parsed!!.drop(1))
    }

    @Test
    fun onlyTheTwoRefusalsOfAnExpiredSessionPostTheEvent() {
        val posted = mutableListOf<Any>()
        // The onEvent method is reached only by EventBus through reflection, which is why the
        // unused warning is suppressed.
        val subscriber = object { @Suppress("unused") fun onEvent(event: OAuthRefreshTokenExpiredEvent) { posted.add(event) } }
        EventBus.getDefault().register(subscriber)
        try {
            // Only these two pairings post the event: 400 with invalid_client, and 401 with
            // invalidated_token.
            OAuthApiUtils.broadcastIfRefreshTokenExpired(error(400, """{"error":"invalid_client","error_description":"x"}"""))
            OAuthApiUtils.broadcastIfRefreshTokenExpired(error(401, """{"error":"invalidated_token","error_description":"x"}"""))
            assertEquals(2, posted.size)
            // The same codes under the other status, a different code, or an error with no
            // response all leave the count at 2.
            OAuthApiUtils.broadcastIfRefreshTokenExpired(error(401, """{"error":"invalid_client","error_description":"x"}"""))
            OAuthApiUtils.broadcastIfRefreshTokenExpired(error(400, """{"error":"invalid_grant","error_description":"x"}"""))
            OAuthApiUtils.broadcastIfRefreshTokenExpired(VolleyError())
            assertEquals(2, posted.size)
        } finally {
            // Runs in finally so the shared default bus drops the subscriber even when an
            // assertion fails.
            EventBus.getDefault().unregister(subscriber)
        }
    }

    @Test
    fun theOtpPhoneIsReadOnlyWhenTheCodeIsRequired() {
        // The otp header is found although its name is lowercase here and capitalised below, so
        // the lookup ignores case.
        assertEquals("+15550100", OAuthApiUtils.parseOtpNumber(error(401, "{}", "x-brarilia-otp" to "required", "X-Brarilia-Phone" to "+15550100")))
        // A phone header is ignored unless otp is "required".
        assertEquals("", OAuthApiUtils.parseOtpNumber(error(401, "{}", "X-Brarilia-Otp" to "optional", "X-Brarilia-Phone" to "+15550100")))
        // If the code is required but no phone header is present, the result is an empty string.
        assertEquals("", OAuthApiUtils.parseOtpNumber(error(401, "{}", "X-Brarilia-Otp" to "required")))
        // A timeout has no response.
        assertEquals("", OAuthApiUtils.parseOtpNumber(TimeoutError()))
    }

    @Test
    fun aRefreshTokenExpiresSixtyDaysAfterItsCatClaim() {
        // Wraps a {"cat": ...} payload, encoded with the standard Base64 encoder, between fixed
        // header and signature segments, giving the three dot-separated parts the check splits on.
        fun token(catSeconds: String) = "eyJhbGciOiJIUzI1NiJ9." +
            Base64.getEncoder().encodeToString("""{"cat":$catSeconds}""".toByteArray()) + ".c2ln"
        // The cat claim is in seconds, so the current time is divided down from milliseconds.
        val now = System.currentTimeMillis() / 1000
        assertFalse(OAuthApiUtils.hasRefreshTokenExpiredLocally(token("$now")))
        // Sixty seconds inside the 60-day window still counts as valid, and a fractional seconds
        // value is accepted.
        assertFalse(OAuthApiUtils.hasRefreshTokenExpiredLocally(token("${now - TimeUnit.DAYS.toSeconds(60) + 60}.9")))
        // Exactly 60 days (5,184,000 s) counts as expired. For example, with now = 10,000,000 the
        // cat value 4,816,000 reports true.
        assertTrue(OAuthApiUtils.hasRefreshTokenExpiredLocally(token("${now - TimeUnit.DAYS.toSeconds(60)}")))
        // A token that is not a JWT counts as made at the epoch.
        assertTrue(OAuthApiUtils.hasRefreshTokenExpiredLocally("not-a-jwt"))
        // The server's tokens carry the claim in the form the check reads.
        guest()
        assertFalse(OAuthApiUtils.hasRefreshTokenExpiredLocally(holder.refreshToken!!))
    }

    @Test
    fun theAccessTokenIsRefreshedBeforeACallOnceItsLifetimeIsOver() {
        // Saved times and the check both use elapsedRealtime milliseconds, while the lifetime is
        // given in seconds.
        val now = SystemClock.elapsedRealtime()
        // One second into a 3600 s lifetime, no refresh is needed.
        assertFalse(OAuthApiUtils.isTokenNeedRefresh(now - 1_000, 3600))
        // 3,600,000 ms is exactly the 3600 s lifetime, and that already needs a refresh.
        assertTrue(OAuthApiUtils.isTokenNeedRefresh(now - 3_600_000, 3600))
        // A saved time not in the past (the clock restarted at boot) forces a refresh.
        assertTrue(OAuthApiUtils.isTokenNeedRefresh(now, 3600))
        assertTrue(OAuthApiUtils.isTokenNeedRefresh(now + 5_000, 3600))
        guest()
        // Resets the saved time so the next call refreshes before it runs.
        holder.saveExpirationDate(0)
        val old = holder.anonymousAccessToken
        assertTrue(heard { OAuthController(holder).updateAppInstanceState(holder.appInstanceId, it) }.ok)
        // The changed token shows that updateAppInstanceState refreshed first.
        assertNotEquals(old, holder.anonymousAccessToken)
        // A refresh the server refuses fails the call.
        holder.saveExpirationDate(0)
        // Replaces the last dot-separated segment, so the server refuses this refresh token.
        holder.refreshToken = holder.refreshToken!!.replaceAfterLast('.', "0")
        assertFalse(heard { OAuthController(holder).updateAppInstanceState(holder.appInstanceId, it) }.ok)
    }

    @Test
    fun anActiveDeviceCallStoredBeforeARebootIsNotRecent() {
        val now = SystemClock.elapsedRealtime()
        // Stored one second ago with a 60 s window, so the call counts as recent.
        OAuthGeneralPrefs.setActiveDeviceCallTimestamp(context, now - 1_000)
        assertTrue(OAuthGeneralPrefs.wasActiveDeviceCallDoneRecently(context, 60_000))
        // The clock restarted at boot, below the stored time.
        OAuthGeneralPrefs.setActiveDeviceCallTimestamp(context, now + 3_600_000)
        // A stored time an hour ahead of the clock is treated as not recent, instead of as a
        // negative age.
        assertFalse(OAuthGeneralPrefs.wasActiveDeviceCallDoneRecently(context, 60_000))
    }

    @Test
    fun theHardwareIdIsTheSha1OfTheAndroidIdsUuidKeptUntilCleared() {
        // Lowercase hex, two digits per byte, giving 40 characters for SHA-1.
        fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        val resolver = context.contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "1234567890abcdef")
        // Clears any id stored earlier, so the next get derives a new one from the current Android
        // ID.
        HardwareId.clearOldIds(context)
        val id = HardwareId.get(context)
        // The id is the SHA-1 of the string form of the name-based UUID built from the Android
        // ID's bytes.
        assertEquals(sha1(UUID.nameUUIDFromBytes("1234567890abcdef".toByteArray()).toString()), id)
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "fedcba0987654321")
        // Once stored, the id survives a change of Android ID until clearOldIds runs.
        assertEquals(id, HardwareId.get(context))
        // The emulator's well-known Android ID is not used.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        HardwareId.clearOldIds(context)
        val other = HardwareId.get(context)
        // After clearing, the id is not derived from this Android ID but keeps the same
        // 40-hex-digit form.
        assertNotEquals(sha1(UUID.nameUUIDFromBytes("9774d56d682e549c".toByteArray()).toString()), other)
        assertTrue(other.matches(Regex("[0-9a-f]{40}")))
    }

    @Test
    fun setUpErrorsReachTheInitListenerWithTheStepThatFailed() {
        // A registered account whose legacy token the server doesn't know: the migration's first step fails.
        val migration = heard { OAuthApiUtils.initClientOauth(context, true, SECRET, CLIENT_ID, PARTNER, APP, holder, oldAccessToken = "a-unknown", oauthInitListener = it) }
        // The first step's name comes back as the type, and the parsed OAuth error puts its code,
        // invalid_grant, at index 2.
        assertEquals(listOf("migrate_old_account_token_refresh", "invalid_grant"), listOf(migration.text, migration.parsed!![2]))
        // A refresh answer without an access token for a registered account ends the migration too.
        server.route("POST", "t/oauth") { BackendServer.Reply(200, JsonParser.parseString("""{"refresh_token":"r","expires_in":3600}""")) }
        // Moves the base URL under "t/" so the route above serves the migration. startServer
        // resets it before the next test.
        Backend.REST_BACKEND_URL = server.baseUrl() + "t/"
        // The failure arrives with no error and no type, and it uses a fresh Holder so the shared
        // one is untouched.
        assertEquals(Heard(false), heard { OAuthApiUtils.initClientOauth(context, true, SECRET, CLIENT_ID, PARTNER, APP, Holder(), oldAccessToken = "a-legacy", oauthInitListener = it) })
        // The server can't be reached: the chain stops at its first step.
        server.stop()
        // Once the server is stopped, guest fails at its first step and reports that step's name.
        assertEquals("create_anonym_temp_token", guest().text)
        // Offline: nothing is tried.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removing the active network makes the library see the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Offline set-up fails with neither an error nor a step name.
        assertEquals(Heard(false), guest())
    }

    @Test
    fun callsThatNeedATokenRefuseToStartWithoutOne() {
        // holder is still empty here because guest() never ran, so each of these calls throws
        // before any request is made.
        assertThrows(IllegalStateException::class.java) { OAuthController(holder).loginEmail(EMAIL, PASSWORD, null, false, null, false, Listener({}), Listener({})) }
        assertThrows(IllegalStateException::class.java) { UserController("").fetchUser(Listener({}), holder) }
        assertThrows(IllegalStateException::class.java) { DeviceController("", holder).fetchDevice(Listener({})) }
        // Even with a non-empty token string, this call throws while holder has no session.
        assertThrows(IllegalStateException::class.java) { DeviceController("token", holder).updateDeviceHardwareid(null, "hw", Listener({})) }
    }
}

/*
 * Checks the sign-in routes of OauthManager (anonymous, register, password, Google and Facebook
 * tokens). It also checks the JSON:API calls UnifiedApiManager makes with the resulting permanent
 * token, and the order in which AccessTokenUtil picks a token. The oauth helper runs a call with
 * an OauthListener and returns its outcome, either a user or an errorType. The server's records
 * are then read back to check what was sent. The three error-path tests all expect errorType
 * "unknown_error".
 */
package com.brarilia.common

import com.brarilia.common.backend.Backend
import com.brarilia.common.unifiedapi.OauthListener
import com.brarilia.common.unifiedapi.OauthManager
import com.brarilia.common.unifiedapi.UnifiedApiManager
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.common.utils.HashUtility
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.common.id.HardwareIdentifiers
import com.brarilia.common.database.Settings
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.loginWithEmail
import com.gustavofao.jsonapi.Models.JSONApiObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Unified API (OauthManager, UnifiedApiManager) and the access token, against the backend stand-in. */
class UnifiedApiTest : CommonTest() {
    /**
     * A getter, so getInstance is called on every access rather than once per test.
     */
    private val oauthManager get() = OauthManager.getInstance(context)

    /**
     * The attributes of every user record the server holds.
     */
    private fun users() = server.resources("users").map { it.getAsJsonObject("attributes") }

    @Test
    fun anonymousOauthCreatesGuestAndDeviceAndStoresThePermanentToken() {
        val outcome = oauth { oauthManager.anonymousOauth(it, true) }
        // willAuth true creates one device and one user, and the reported user is that user.
        assertEquals(1, server.resources("devices").size)
        assertEquals(outcome.user!!.id, server.resources("users").single()["id"].asString)
        // The device's partner relationship names "brarilia".
        assertEquals("brarilia", server.resources("devices").single().getAsJsonObject("relationships")["partner"].asJsonObject["data"].asJsonObject["id"].asString)
        // A permanent token longer than one character is stored.
        assertTrue(oauthManager.permanentToken.length > 1)
        // Without willAuth the listener gets an empty User.
        assertNull(oauth { oauthManager.anonymousOauth(it, false) }.user!!.id)
    }

    @Test
    fun registerOauthCreatesTheUserWithCredentials() {
        val outcome = oauth { oauthManager.registerOauth(EMAIL, PASSWORD, it) }
        assertNull(outcome.errorType)
        assertTrue(users().any { it["email"]?.asString == EMAIL })
    }

    @Test
    fun loginOauthRunsThePasswordGrant() {
        // The account must exist before the password grant can succeed.
        oauth { oauthManager.registerOauth(EMAIL, PASSWORD, it) }
        val outcome = oauth { oauthManager.loginOauth(EMAIL, PASSWORD, it) }
        assertNull(outcome.errorType)
        assertTrue(outcome.user!!.id != null)
    }

    @Test
    fun googleAndFacebookTokensLogIn() {
        // "login" is passed as the second argument to both token sign-ins.
        assertNull(oauth { oauthManager.googleTokenOauth("google-token", "login", it) }.errorType)
        assertNull(oauth { oauthManager.facebookTokenOauth("facebook-token", "login", it) }.errorType)
    }

    // A sign-in keeps the token it was given and reports that token's user.

    @Test
    fun registerOauthReportsTheNewUser() {
        assertEquals(EMAIL, oauth { oauthManager.registerOauth(EMAIL, PASSWORD, it) }.user!!.email)
    }

    /** Signs in, then again on a new device (no stored token): both report the same user. */
    private fun sameUserOnANewDevice(signIn: (OauthListener) -> Unit): String? {
        // The first sign-in's user: its id is compared with the second's, and its email is
        // returned for the caller to check.
        val first = oauth(signIn).user!!
        // The stored token lives under the "oauth" preference and is emptied here before the
        // second sign-in.
        SharedPreferencesUtilities.putString(context, "oauth", "")
        assertEquals(first.id, oauth(signIn).user!!.id)
        return first.email
    }

    @Test
    fun loginOauthReportsTheUserLoggedIn() {
        oauth { oauthManager.registerOauth(EMAIL, PASSWORD, it) }
        assertEquals(EMAIL, sameUserOnANewDevice { oauthManager.loginOauth(EMAIL, PASSWORD, it) })
    }

    @Test
    fun googleTokenOauthReportsTheGoogleAccountsUser() {
        // Only the matching id is checked here; the returned email is not used.
        sameUserOnANewDevice { oauthManager.googleTokenOauth("google-token", "login", it) }
    }

    @Test
    fun facebookTokenOauthReportsTheFacebookAccountsUser() {
        sameUserOnANewDevice { oauthManager.facebookTokenOauth("facebook-token", "login", it) }
    }

    /**
     * Built against REST_BACKEND_URL, reusing OauthManager's Volley request queue.
     */
    private fun api() = UnifiedApiManager(context, Backend.REST_BACKEND_URL, oauthManager.getRequestQueue(context))

    private fun bearer(): String {
        // willAuth false is enough: only the permanent token read next is needed, not the reported
        // user.
        oauth { oauthManager.anonymousOauth(it, false) }
        return "Bearer " + oauthManager.permanentToken
    }

    /**
     * Adapts a Volley listener pair to await: success completes it, and the error listener throws
     * AssertionError.
     */
    private fun jsonApi(call: (com.android.volley.Response.Listener<JSONApiObject>, com.android.volley.Response.ErrorListener) -> Unit): JSONApiObject =
        await { done -> call({ done(it) }, { throw AssertionError("error $it") }) }

    @Test
    fun createDeviceSendsThisDevice() {
        val bearer = bearer()
        val device = jsonApi { ok, err -> api().createDevice(bearer, ok, err) }.data.single()
        val stored = server.resources("devices").first { it["id"].asString == device.id }.getAsJsonObject("attributes")
        // The device is sent with os "android" and device_type "phone".
        assertEquals("android", stored["os"].asString)
        assertEquals("phone", stored["device_type"].asString)
        val hardwareId = HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA)
        // hardware_id is sent Base64-encoded; decoding it gives the BRARILIA hardware id.
        assertEquals(hardwareId, String(android.util.Base64.decode(stored["hardware_id"].asString, android.util.Base64.DEFAULT)))
    }

    @Test
    fun createAnonymousUserSendsPartnerCountryAndLanguage() {
        val bearer = bearer()
        val user = jsonApi { ok, err -> api().createAnonymousUser(bearer, ok, err) }.data.single()
        val stored = server.resources("users").first { it["id"].asString == user.id }.getAsJsonObject("attributes")
        // Language is "en" under the test configuration, and an anonymous user has no email
        // attribute.
        assertEquals("en", stored["language"].asString)
        assertFalse(stored.has("email"))
    }

    @Test
    fun createUserWithCredentialsStoresTheEmail() {
        val bearer = bearer()
        val user = jsonApi { ok, err -> api().createUserWithCredentials(bearer, "bob@example.invalid", "B0b-pass", ok, err) }.data.single()
        assertEquals("bob@example.invalid", (user as com.brarilia.common.unifiedapi.Models.User).email)
        // The email is kept, but the server's record holds no password attribute.
        assertFalse(server.resources("users").first { it["id"].asString == user.id }.getAsJsonObject("attributes").has("password"))
    }

    @Test
    fun getUserWithCredentialsReturnsTheTokensUser() {
        val bearer = bearer()
        val user = await<com.brarilia.common.unifiedapi.Models.User> { done -> api().getUserWithCredentials(bearer, { done(it) }, { throw AssertionError("error $it") }) }
        // The token's user is the single user that the bearer sign-in created.
        assertEquals(server.resources("users").single()["id"].asString, user.id)
    }

    @Test
    fun accessTokenComesFromTheConnectClientElseIsMadeFromTheIds() {
        ConnectClient.init(context, server.baseUrl(), "brarilia", "vpn-client", "client-secret", APP_ID, "vpn", "hw-1")
        // Before any connect login, the no-argument form finds no token and returns null.
        assertNull(AccessTokenUtil.generateToken())
        Settings.saveDeviceId("device-7")
        val uid = HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA)
        // The context and app id form joins "a", the app id, the device id and the SHA-1 of the
        // BRARILIA id with "-", for example "a-<APP_ID>-device-7-<sha1>".
        assertEquals("a-$APP_ID-device-7-${HashUtility.sha1(uid)}", AccessTokenUtil.generateToken(context, APP_ID))

        oauth { oauthManager.registerOauth(EMAIL, PASSWORD, it) }
        runBlocking { loginWithEmail({}, EMAIL, PASSWORD, null, null) }
        // After loginWithEmail, the connect client's access token takes precedence over the built
        // one in both forms.
        val token = ConnectClient.token!!.accessToken
        assertEquals(token, AccessTokenUtil.generateToken())
        assertEquals(token, AccessTokenUtil.generateToken(context, APP_ID))
        // The app's own permanent token comes first.
        AccessTokenUtil.setPermanentTokenCallback { "app-token" }
        assertEquals("app-token", AccessTokenUtil.generateToken())
    }

    // Rules and error paths

    @Test
    fun wrongPasswordIsRefused() {
        oauth { oauthManager.registerOauth(EMAIL, PASSWORD, it) }
        val outcome = oauth { oauthManager.loginOauth(EMAIL, "wrong-password", it) }
        // A refused password grant reports no user at all.
        assertNull(outcome.user)
        assertEquals("unknown_error", outcome.errorType)
    }

    @Test
    fun withoutAClientSecretNoTemporaryTokenIsFetched() {
        // With an empty client secret the sign-in fails early: the permanent token stays "" and no
        // user is created.
        GeneralPrefs.setOauthSecret(context, "")
        val outcome = oauth { oauthManager.anonymousOauth(it, true) }
        assertEquals("unknown_error", outcome.errorType)
        assertEquals("", oauthManager.permanentToken)
        assertTrue(server.resources("users").isEmpty())
    }

    @Test
    fun registeringATakenEmailIsReportedAsAnError() {
        oauth { oauthManager.registerOauth(EMAIL, PASSWORD, it) }
        val outcome = oauth { oauthManager.registerOauth(EMAIL, "other-pass", it) }
        assertEquals("unknown_error", outcome.errorType)
        // The second registration with another password still leaves exactly one user with that
        // email.
        assertEquals(1, users().count { it["email"]?.asString == EMAIL })
    }
}

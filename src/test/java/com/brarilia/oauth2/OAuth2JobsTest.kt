/*
 * Exercises the oauth2 library's controllers, workers and utilities against the BackendServer from
 * the OAuth2Test base, checking both what they report and what the server stored. Listener-based
 * calls run through the base's heard and heardUser helpers, which return each report as a Heard
 * value; guest() and register() set up a session first. SsoNativeController reports over the
 * default EventBus instead, so an Events subscriber registered around each test hands the next
 * posted event to next(). Login state is shared through holder, whose token, user, device and
 * app-instance fields each step reads and updates, and some tests initialise ConnectClient against
 * the same server.
 */
package com.brarilia.oauth2

import android.graphics.BitmapFactory
import androidx.work.ListenableWorker
import com.brarilia.common.authentication.oauth2.controller.AppEventsController
import com.brarilia.common.backend.ActivePingWorker
import com.brarilia.common.backend.LivePingWorker
import com.brarilia.common.sso.nativeauth.OAuthCaptchaError
import com.brarilia.common.sso.nativeauth.OAuthCreateUserError
import com.brarilia.common.sso.nativeauth.OAuthRefreshTokenExpiredEvent
import com.brarilia.common.sso.nativeauth.OAuthResult
import com.brarilia.common.sso.nativeauth.SsoNativeController
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.oauth2.controller.AppInstanceController
import com.brarilia.oauth2.controller.DeviceController
import com.brarilia.oauth2.controller.DeviceEventController
import com.brarilia.oauth2.controller.LoginController
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.ReCaptchaController
import com.brarilia.oauth2.controller.TransactionsController
import com.brarilia.oauth2.controller.TrialController
import com.brarilia.oauth2.controller.UserController
import com.brarilia.oauth2.example.OAuth2Example.APP
import com.brarilia.oauth2.example.OAuth2Example.CLIENT_ID
import com.brarilia.oauth2.example.OAuth2Example.Holder
import com.brarilia.oauth2.example.OAuth2Example.PARTNER
import com.brarilia.oauth2.example.OAuth2Example.SECRET
import com.brarilia.oauth2.example.OAuth2Example.SERVICE
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.UserProfile
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.HardwareId
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import com.google.android.gms.safetynet.SafetyNetStatusCodes
import com.google.gson.JsonObject
import de.greenrobot.event.EventBus
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** One test per job of the oauth2 library, each called as its callers call it, against the backend stand-in. */
class OAuth2JobsTest : OAuth2Test() {
    /**
     * One subscriber instance per test class instance; it is registered and unregistered around
     * each test below.
     */
    private val events = Events()

    /** EventBus subscriber: hands each posted event to whoever waits for the next one. */
    class Events {
        // The waiter set by next(). It is never cleared, so every later event also reaches it
        // until next() replaces it; completing an already completed deferred has no effect.
        var next: ((Any) -> Unit)? = null
        // Keeps every event of the test in posting order, for checks such as the
        // expired-refresh-token event.
        val posted = mutableListOf<Any>()
        private fun heard(event: Any) { posted.add(event); next?.invoke(event) }
        // EventBus picks subscriber methods named onEvent by their parameter type, so each event
        // type a test waits for needs its own overload.
        fun onEvent(event: OAuthResult) = heard(event)
        fun onEvent(event: OAuthCreateUserError) = heard(event)
        fun onEvent(event: OAuthCaptchaError) = heard(event)
        fun onEvent(event: OAuthRefreshTokenExpiredEvent) = heard(event)
    }

    /**
     * Registering before each test and unregistering after keeps events of one test from reaching
     * another test's subscriber.
     */
    @Before
    fun subscribe() = EventBus.getDefault().register(events)

    @After
    fun unsubscribe() = EventBus.getDefault().unregister(events)

    /**
     * The waiter is set before call runs, so an event posted synchronously inside call is still
     * caught. The first event heard is returned.
     */
    private fun next(call: () -> Unit): Any = await { done -> events.next = done; call() }

    private fun stored(type: String) = server.resources(type)

    /**
     * Returns null when the attribute is missing or JSON null, otherwise its string form.
     */
    private fun JsonObject.attribute(name: String) = getAsJsonObject("attributes")[name]?.takeUnless { it.isJsonNull }?.asString

    /**
     * Reads the id of a to-one relationship, such as a device's "user".
     */
    private fun JsonObject.related(name: String) = getAsJsonObject("relationships").getAsJsonObject(name).getAsJsonObject("data")["id"].asString

    @Test
    fun clientSetUpSignsUpAGuestWithUserDeviceAndAppInstance() {
        assertTrue(guest().ok)
        val user = stored("users").single()
        val device = stored("devices").single()
        val instance = stored("app-instances").single()
        assertEquals(user["id"].asString, holder.oEuserId)
        assertEquals(device["id"].asString, holder.oEdeviceId)
        assertEquals(HardwareId.get(context), device.attribute("hardware_id"))
        // The app instance must be linked to APP, this device and this user, and carry the reg id
        // "fcm-token-1".
        assertEquals(listOf(holder.appInstanceId, APP, holder.oEdeviceId, holder.oEuserId, "fcm-token-1"),
            listOf(instance["id"].asString, instance.related("app"), instance.related("device"), instance.related("user"), instance.attribute("reg_id")))
        // A guest holds only an anonymous access token; the permanent one stays empty.
        assertTrue(holder.anonymousAccessToken.isNotEmpty() && holder.permanentAccessToken.isEmpty())
        // With a refresh token stored the set-up reports success and sends nothing.
        assertTrue(guest().ok)
        assertEquals(1, stored("users").size)
    }

    @Test
    fun aRegisteredLegacyAccountIsMigratedWithItsOldClientsSession() {
        // ConnectClient is set up with the same credentials as the oauth2 library and a different
        // hardware id, so the account to migrate owns a device with "legacy-hardware-id".
        ConnectClient.init(context, server.baseUrl(), PARTNER, CLIENT_ID, SECRET, APP, SERVICE, "legacy-hardware-id")
        val legacy = await<ConnectResponse<AuthResources>> { ConnectClient.registerWithEmail("carl@example.invalid", PASSWORD, "Carl", it) }
        assertTrue(legacy is ConnectResponse.Success)
        // The migration must take over the user and device ids of the ConnectClient session,
        // obtain a permanent token and overwrite the stored device's hardware id with
        // HardwareId.get(context).
        val heard = heard { OAuthApiUtils.initClientOauth(context, true, SECRET, CLIENT_ID, PARTNER, APP, holder, oauthInitListener = it) }
        assertTrue(heard.ok)
        assertEquals(ConnectClient.userId, holder.oEuserId)
        assertEquals(ConnectClient.deviceId, holder.oEdeviceId)
        assertTrue(holder.permanentAccessToken.isNotEmpty())
        assertEquals(HardwareId.get(context), stored("devices").single { it["id"].asString == ConnectClient.deviceId }.attribute("hardware_id"))
        // Without a new hardware id the migration ends once the user and the device are fetched.
        val again = heard { OAuthController(holder).oAuthMigration(AccessTokenUtil.generateToken(context, APP), true, null, it) }
        // The second migration reports success with the permanent token as its text.
        assertEquals(Heard(true, text = holder.permanentAccessToken), again)
    }

    @Test
    fun refreshTokenSwapsBothTokens() {
        guest()
        val (access, refresh) = holder.anonymousAccessToken to holder.refreshToken
        assertTrue(heard { OAuthController(holder).refreshToken(it) }.ok)
        assertNotEquals(access, holder.anonymousAccessToken)
        assertNotEquals(refresh, holder.refreshToken)
        // The new refresh token counts as unexpired by the local check.
        assertFalse(OAuthApiUtils.hasRefreshTokenExpiredLocally(holder.refreshToken!!))
    }

    @Test
    fun aRefreshTokenPastSixtyDaysIsNotSentAndTheExpiredEventIsPosted() {
        // The server issues refresh tokens dated 61 days back, past the sixty-day limit named in
        // the test.
        server.oauth2.setRefreshTokenAgeSeconds(TimeUnit.DAYS.toSeconds(61))
        guest()
        val refresh = holder.refreshToken
        val heard = heard { OAuthController(holder).refreshToken(it) }
        // The refresh reports failure, posts exactly one OAuthRefreshTokenExpiredEvent and leaves
        // the stored refresh token as it was.
        assertEquals(Heard(false), heard)
        assertTrue(events.posted.single() is OAuthRefreshTokenExpiredEvent)
        assertEquals(refresh, holder.refreshToken)
    }

    @Test
    fun loginWithEmailAsksForTheTextedCodeAndKeepsTheTrustedToken() {
        register()
        // The server demands a texted one-time code for EMAIL and sends it to this number.
        server.oauth2.requireOtp(EMAIL, "+15550100")
        // Clearing the refresh token makes guest() sign up a fresh guest instead of reporting
        // success without sending anything.
        guest(holder.apply { refreshToken = null })
        val trusted = TrustedStore()
        // The same listener is passed for both the success and the error callbacks, so either
        // report ends the wait.
        val login = { otp: String? -> heard { OAuthController(holder).loginEmail(EMAIL, PASSWORD, otp, true, "captcha-1", false, it, it, trusted) } }
        val asked = login(null)
        // The attempt without a code is refused with 401, and parseOtpNumber reads the phone
        // number from the error.
        assertEquals(listOf("401", "+15550100"), listOf(asked.error!!.networkResponse.statusCode.toString(), OAuthApiUtils.parseOtpNumber(asked.error!!)))
        assertEquals("invalid_otp", asked.parsed!![2])
        // The code is the last word of the latest outbox line.
        assertTrue(login(server.outbox().last().substringAfterLast(' ')).ok)
        assertNotNull(trusted.token)
        // After the email login the permanent token replaces the anonymous one.
        assertTrue(holder.permanentAccessToken.isNotEmpty() && holder.anonymousAccessToken.isEmpty())
        assertEquals(EMAIL, UserProfile(holder.userData).email)
        // On the trusted device no code is needed any more.
        guest(holder.apply { refreshToken = null })
        // With the trusted store from the first login, a login without a code succeeds.
        assertTrue(heard { OAuthController(holder).loginEmail(EMAIL, PASSWORD, null, false, null, false, it, it, trusted) }.ok)
    }

    @Test
    fun loginWithGoogleMakesTheGuestAGoogleUser() {
        guest()
        val guestId = holder.oEuserId
        assertTrue(heard { OAuthController(holder).loginWithFbOrGoogle("google-token-1", OauthParams.GOOGLE_GRANT_TYPE, null, false, false, it, it) }.ok)
        // Google login keeps the guest's user id, so the guest becomes the Google user.
        assertEquals(guestId, holder.oEuserId)
        assertTrue(holder.permanentAccessToken.isNotEmpty())
    }

    @Test
    fun autoLoginWithACustomLoginToken() {
        guest()
        assertTrue(heard { LoginController(holder).autoLogin("custom-login-token-1", it, it) }.ok)
        assertTrue(holder.permanentAccessToken.isNotEmpty() && holder.oEdeviceId != null)
    }

    @Test
    fun logoutEndsTheSessionOnTheServer() {
        register()
        val access = holder.permanentAccessToken
        // Logout uses the permanent token. Afterwards the old access token gets 401 on fetchUser
        // and the refresh token no longer refreshes.
        assertTrue(heard { OAuthApiUtils.logout(access, holder.refreshToken!!, holder, it) }.ok)
        assertEquals(401, heardUser { UserController(access).fetchUser(it, holder) }.error!!.networkResponse.statusCode)
        assertFalse(heard { OAuthController(holder).refreshToken(it) }.ok)
    }

    @Test
    fun registerCreatesTheUserAndLogsIn() {
        assertTrue(register().ok)
        assertEquals(EMAIL, stored("users").single { it["id"].asString == holder.oEuserId }.attribute("email"))
        assertTrue(holder.permanentAccessToken.isNotEmpty())
        // The only stored device is linked to the newly registered user.
        assertEquals(holder.oEuserId, stored("devices").single().related("user"))
    }

    @Test
    fun meConsentAndConfirmEmail() {
        register()
        val user = UserController(holder.permanentAccessToken)
        assertTrue(heardUser { user.fetchUser(it, holder) }.ok)
        assertEquals(EMAIL, UserProfile(holder.userData).email)
        assertTrue(heard { user.updateUserConsent(0L, it) }.ok)
        // Consent time 0L is stored as the epoch with a "+0000" offset.
        assertEquals("1970-01-01T00:00:00+0000", stored("users").single { it["id"].asString == holder.oEuserId }.attribute("gdpr_consent"))
        assertTrue(heard { user.confirmUserEmail(it) }.ok)
        assertEquals(listOf("verify-email $EMAIL"), server.outbox())
    }

    @Test
    fun datesSentToTheServerKeepAsciiDigitsUnderAnArabicLocale() {
        guest()
        // The previous default locale is restored in finally, so later tests run under it even if
        // an assertion fails.
        val default = Locale.getDefault()
        Locale.setDefault(Locale("ar"))
        try {
            assertTrue(heard { UserController(holder.anonymousAccessToken).updateUserConsent(0L, it) }.ok)
            assertTrue(heard { DeviceEventController().createDeviceEvent(OAuthApiUtils.getAuthorisation(holder.anonymousAccessToken), "vpn_connected", holder.oEdeviceId!!, holder.hardwareId!!, hashMapOf(), it) }.ok)
        } finally {
            Locale.setDefault(default)
        }
        // Kotlin's Regex on the JVM matches \d only to ASCII 0-9, so both dates must have been
        // formatted with ASCII digits despite the Arabic locale.
        assertEquals("1970-01-01T00:00:00+0000", stored("users").single().attribute("gdpr_consent"))
        assertTrue(stored("device-events").single().attribute("event_date")!!.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d[+-]\d{4}""")))
    }

    @Test
    fun userProfileDrawsTheInitialsPicture() {
        register()
        val profile = UserProfile(holder.userData)
        // A user from register() has empty first and last names, so the initials text for EMAIL
        // comes out as "AN".
        assertEquals(listOf("", "", EMAIL), listOf(profile.firstName, profile.lastName, profile.email))
        assertEquals("AN", profile.generatePictureText(profile.firstName, profile.lastName, profile.email))
        val picture = profile.picture(context)
        val bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.size)
        // The picture bytes must decode to a 196 by 196 bitmap.
        assertEquals(listOf(196, 196), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun deviceIsFetchedAndGetsANewHardwareId() {
        guest()
        val device = DeviceController(holder.anonymousAccessToken, holder)
        // deviceData is emptied, so the hardware id checked next comes from the fetch.
        holder.deviceData = ""
        assertTrue(heard { device.fetchDevice(it) }.ok)
        assertEquals(HardwareId.get(context), holder.hardwareId)
        assertTrue(heard { device.updateDeviceHardwareid(holder.oEdeviceId, "hw-new", it) }.ok)
        assertEquals("hw-new", holder.hardwareId)
        // The new hardware id is kept both in the holder and on the server.
        assertEquals("hw-new", stored("devices").single().attribute("hardware_id"))
    }

    @Test
    fun appInstancesAreCreatedListedUpdatedAndDeleted() {
        guest()
        val auth = OAuthApiUtils.getAuthorisation(holder.anonymousAccessToken)
        val second = Holder()
        // The second instance is created into a separate Holder, so its id does not overwrite
        // holder.appInstanceId.
        assertTrue(heard { AppInstanceController().createAnonymousAppInstance(auth, APP, holder.oEdeviceId, holder.oEuserId, null, second, it) }.ok)
        val controller = OAuthController(holder)
        // Lists the ids of the fetched app instances in the order the server returns them.
        val ids = { heard { controller.fetchAppInstances(APP, SERVICE, holder.oEdeviceId, it, holder.oEuserId) }.response!!.getJSONArray("data").let { d -> (0 until d.length()).map { d.getJSONObject(it).getString("id") } } }
        assertEquals(listOf(holder.appInstanceId, second.appInstanceId), ids())
        assertTrue(heard { controller.updateAppInstanceState(second.appInstanceId, it) }.ok)
        assertEquals("active", stored("app-instances").single { it["id"].asString == second.appInstanceId }.attribute("state"))
        assertTrue(heard { NetworkManager.deleteAppInstance(auth, second.appInstanceId, it) }.ok)
        assertEquals(listOf(holder.appInstanceId), ids())
        // After the delete, the listing shows only the first instance, and updating the deleted
        // one reports failure.
        assertFalse(heard { controller.updateAppInstanceState(second.appInstanceId, it) }.ok)
    }

    @Test
    fun theTrialIsRefused() {
        register()
        val heard = heard { TrialController(OAuthApiUtils.getAuthorisation(holder.permanentAccessToken), licenseId = APP, trialListener = it).activate() }
        // Dropping the first parsed field leaves the status and the error code.
        assertEquals(listOf("403", "license_refused"), heard.parsed!!.drop(1))
        assertTrue(stored("licenses").isEmpty())
    }

    @Test
    fun aTransactionIsStored() {
        register()
        val purchase = TransactionDataHolder(APP, context.packageName, "vpn.monthly", "purchase-1", "GPA.1", "4.99", "EUR", 1, "month", 1, "subscription")
        assertTrue(heard { TransactionsController().createTransaction(holder.permanentAccessToken, EMAIL, holder, purchase, it) }.ok)
        val stored = stored("transactions").single()
        // The stored transaction has its order id, the gateway "GOOG" and links to APP and to the
        // registered user.
        assertEquals(listOf("GPA.1", "GOOG", APP, holder.oEuserId), listOf(stored.attribute("order_id"), stored.attribute("payment_gateway"), stored.related("app"), stored.related("user")))
    }

    @Test
    fun aDeviceEventIsStored() {
        guest()
        val heard = heard { DeviceEventController().createDeviceEvent(OAuthApiUtils.getAuthorisation(holder.anonymousAccessToken), "vpn_connected", holder.oEdeviceId!!, holder.hardwareId!!, hashMapOf("server" to "de-1"), it) }
        assertTrue(heard.ok)
        val event = stored("device-events").single()
        assertEquals(listOf("vpn_connected", holder.hardwareId, holder.oEdeviceId), listOf(event.attribute("event_type"), event.attribute("hardware_id"), event.related("device")))
        // The parameters map is stored as a nested "parameters" object.
        assertEquals("de-1", event.getAsJsonObject("attributes").getAsJsonObject("parameters")["server"].asString)
    }

    @Test
    fun anAppEventIsStored() {
        guest()
        val heard = heard { AppEventsController().createEvent(OAuthApiUtils.getAuthorisation(holder.anonymousAccessToken), "connect", SERVICE, "connected", JSONObject().put("server", "de-1"), holder.appInstanceId, networkResultListener = it) }
        assertTrue(heard.ok)
        val event = stored("app-events").single()
        assertEquals(listOf("connect", SERVICE, "connected", holder.appInstanceId), listOf(event.attribute("event_type"), event.attribute("service"), event.attribute("name"), event.related("app-instance")))
    }

    @Test
    fun reCaptchaGivesATokenOrTheErrorCode() {
        assertTrue(heard { ReCaptchaController().verifyWithRecaptcha(context, "site-key", it) }.text!!.isNotEmpty())
        // An empty site key reports failure with RECAPTCHA_INVALID_SITEKEY as text; a non-empty
        // key gives a token.
        assertEquals(Heard(false, text = SafetyNetStatusCodes.RECAPTCHA_INVALID_SITEKEY.toString()), heard { ReCaptchaController().verifyWithRecaptcha(context, "", it) })
    }

    @Test
    fun ssoNativeControllerRegistersAndLogsInWithGoogle() {
        val sso = SsoNativeController(holder)
        guest()
        assertEquals(OAuthResult(true), next { sso.register(EMAIL, PASSWORD, OAuthApiUtils.initAnonymousUser(context), false) })
        guest(holder.apply { refreshToken = null })
        // Registering the same address again, from a fresh guest, posts OAuthCreateUserError with
        // 45.
        assertEquals(OAuthCreateUserError(45), next { sso.register(EMAIL, PASSWORD, OAuthApiUtils.initAnonymousUser(context), false) })
        assertEquals(OAuthResult(true), next { sso.loginWithGoogleOrFacebook("google-token-1", OauthParams.GOOGLE_GRANT_TYPE, false, TrustedStore()) })
    }

    @Test
    fun ssoNativeControllerLogsInWithTheCaptchaItGot() {
        register()
        val sso = SsoNativeController(holder)
        guest(holder.apply { refreshToken = null })
        // Three wrong passwords make the server demand a captcha for the next login.
        repeat(3) { heard { OAuthController(holder).loginEmail(EMAIL, "wrong", null, false, null, false, it, it) } }
        val refused = next { sso.login(EMAIL, PASSWORD, false, TrustedStore()) } as OAuthResult
        // Field 2 of the parsed error is the code "required_captcha".
        assertEquals("required_captcha", OAuthApiUtils.parseError(refused.error!!)[2])
        assertEquals(OAuthCaptchaError(SafetyNetStatusCodes.RECAPTCHA_INVALID_SITEKEY), next { sso.captcha(context, "") })
        // ReCaptchaController answers on a thread of its own: wait for it before logging in.
        val before = Thread.getAllStackTraces().keys
        sso.captcha(context, "site-key")
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(5_000) }
        assertEquals(OAuthResult(true), next { sso.login(EMAIL, PASSWORD, false, TrustedStore()) })
    }

    @Test
    fun activePingWorkerReportsSuccessOnlyWhenTheAppInstanceWasUpdated() {
        initWorkManager()
        guest()
        assertTrue(ActivePingWorker.scheduleWorker(context, holder))
        // The first run sets the app instance to "active" and reports success.
        assertEquals(ListenableWorker.Result.success(), runScheduled("active_ping_tag"))
        assertEquals("active", stored("app-instances").single().attribute("state"))
        assertTrue(heard { NetworkManager.deleteAppInstance(OAuthApiUtils.getAuthorisation(holder.anonymousAccessToken), holder.appInstanceId, it) }.ok)
        assertTrue(ActivePingWorker.scheduleWorker(context, holder))
        // Once the instance is deleted, the same worker reports failure.
        assertEquals(ListenableWorker.Result.failure(), runScheduled("active_ping_tag"))
    }

    @Test
    fun livePingWorkerReportsSuccessOnlyWhenThePingWentThrough() {
        initWorkManager()
        // The live ping is checked with a ConnectClient session registered first.
        ConnectClient.init(context, server.baseUrl(), PARTNER, CLIENT_ID, SECRET, APP, SERVICE, "hw-1")
        await<ConnectResponse<AuthResources>> { ConnectClient.registerWithEmail(EMAIL, PASSWORD, "Ann", it) }
        assertTrue(LivePingWorker.scheduleWorker(context))
        assertEquals(ListenableWorker.Result.success(), runScheduled("live_ping_tag"))
        server.stop()
        // With the server stopped the ping cannot go through, so the worker reports failure.
        assertEquals(ListenableWorker.Result.failure(), runScheduled("live_ping_tag"))
    }

}

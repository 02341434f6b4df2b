/*
 * Drives the example app's SSO login, code and web-login screens through Robolectric against a
 * BackendServer that is started before each test and stopped after it. setUp points both Backend
 * URLs and ConnectClient at that server's base address, so every request a screen makes lands
 * there. Each test then checks the result on both sides: the server's stored users, outbox of
 * texted codes and OTP rules, and the screen's outcomes queue, drained one entry at a time with
 * next. Tests that need an existing account call register first, and it leaves the screen on the
 * login form.
 */
package com.brarilia.common.sso

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.FrameLayout
import com.brarilia.common.BuildConfig
import com.brarilia.common.R
import com.brarilia.common.backend.Backend
import com.brarilia.common.database.Settings
import com.brarilia.common.sso.example.SsoExample
import com.brarilia.common.sso.example.SsoExample.Holder
import com.brarilia.common.sso.example.SsoExample.LoginActivity
import com.brarilia.common.sso.example.SsoExample.WebLoginActivity
import com.brarilia.common.sso.example.SsoExample.click
import com.brarilia.common.sso.example.SsoExample.guest
import com.brarilia.common.sso.example.SsoExample.next
import com.brarilia.common.sso.example.SsoExample.open
import com.brarilia.common.sso.example.SsoExample.shown
import com.brarilia.common.sso.example.SsoExample.type
import com.brarilia.common.sso.nativeauth.SsoOtpActivity
import com.brarilia.common.ui.example.UiExample
import com.brarilia.common.utils.PersistenceSharedPreferencesUtil
import com.brarilia.connect.ConnectClient
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.standin.BackendServer
import com.brarilia.standin.SsoLoginPageStandIn
import com.facebook.AccessToken
import com.facebook.StandInFacebook
import com.facebook.login.StandInFacebookLogin
import com.google.android.gms.auth.api.signin.StandInGoogleSignIn
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SSO screens used as a user would, against the backend stand-in; the app's parts are the example's. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class, shadows = [StandInFacebook.ShadowGraphRequest::class])
class SsoScreensTest {
    /**
     * The server knows one app, keyed by SsoExample.APP and carrying SsoExample.SERVICE.
     * ConnectClient.init in setUp passes the same APP and SERVICE, so the two must stay in step.
     */
    private val server = BackendServer(mapOf(SsoExample.APP to mapOf("name" to "Brarilia VPN", "type" to "android", "service" to SsoExample.SERVICE)))
    private val context = RuntimeEnvironment.getApplication()
    /**
     * lateinit because the address only exists once server.start() has returned in setUp; reading
     * it any earlier throws.
     */
    private lateinit var base: String

    @Before
    fun setUp() {
        // Must come first: both Backend URLs and ConnectClient.init below are built from the
        // address it returns.
        base = server.start()
        Settings.init(context)
        // Grants ACCESS_NETWORK_STATE to the application, so any network-state query the screens
        // make is permitted under Robolectric.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        Backend.REST_BACKEND_URL = base + "v2/"
        Backend.BACKEND_URL = base + "android/v2/"
        // The last argument is a new random UUID string on each run, so no test reuses the
        // previous test's value.
        ConnectClient.init(context, base, SsoExample.PARTNER, SsoExample.CLIENT_ID, SsoExample.SECRET, SsoExample.APP, SsoExample.SERVICE, UUID.randomUUID().toString())
    }

    /**
     * Stopping the server here means the next setUp starts a new one, so users and codes never
     * carry over between tests.
     */
    @After
    fun tearDown() = server.stop()

    private fun loginScreen() = open(Robolectric.buildActivity(LoginActivity::class.java))

    /** Registers ann through the screen; the screen is left on the login form. */
    private fun register(login: LoginActivity) {
        // This click switches the form to registration, and the click at the end switches it back.
        // Callers rely on that to find the login form ready.
        click(login, R.id.textSwitchAuthType)
        type(login, R.id.editTextName, "Ann Example")
        type(login, R.id.editTextEmail, EMAIL)
        type(login, R.id.editTextPassword, PASSWORD)
        click(login, R.id.buttonRegister)
        // The outcome must start with the signed-in user line for EMAIL with a null crmId. This
        // shows that registering also signs the user in.
        assertTrue(next(login.outcomes).startsWith("signed in User(email=$EMAIL, crmId=null, firstName=Ann Example"))
        click(login, R.id.textSwitchAuthType)
    }

    @Test
    fun loginScreenRegistersAndSignsInByEmailAndGoogleAndOpensRecovery() {
        val login = loginScreen()
        register(login)
        // Exactly one stored user has this e-mail. A user whose attributes lack "email" yields
        // null here and never matches.
        assertEquals(1, server.resources("users").count { it.getAsJsonObject("attributes").get("email")?.asString == EMAIL })

        click(login, R.id.buttonLogin)
        // Signing in again with the fields still filled gives the full user line, tagged (EMAIL,
        // LOGIN); gdprConfirmed stays false.
        assertEquals("signed in User(email=$EMAIL, crmId=null, firstName=Ann Example, lastName=null, profilePicUrl=null, gdprConfirmed=false) (EMAIL, LOGIN)", next(login.outcomes))
        // After sign-in, the device id held by ConnectClient and the one stored in Settings must
        // agree.
        assertEquals(ConnectClient.deviceId, Settings.readDeviceId())

        click(login, R.id.buttonGoogle)
        // The Google activity started for result is answered with RESULT_CANCELED and no data. The
        // looper is idled so the posted error text reaches textError before it is read.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        // shown returns visible text wrapped in quotes, and "(hidden)" otherwise, as the later
        // assertions show.
        assertEquals("\"Google sign-in failed. Please try again.\"", shown(login, R.id.textError))
        click(login, R.id.buttonGoogle)
        val google = shadowOf(login).nextStartedActivityForResult
        // The second attempt is answered with RESULT_OK and a signed-in Google account built for
        // the same intent. The session then has grant type "gg_auth".
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, StandInGoogleSignIn.signIn("ann@gmail.example", "Ann"))
        assertTrue(next(login.outcomes).endsWith("(GOOGLE, LOGIN)"))
        assertEquals("gg_auth", ConnectClient.token!!.grantType)

        click(login, R.id.textForgotPassword)
        assertEquals("password recovery opened", next(login.outcomes))
    }

    @Test
    fun loginScreenSignsInWithTheFacebookDialogsTokenAndNotWhenTheDialogIsClosed() {
        // Facebook is set up before the screen opens; the Facebook login dialog then appears as
        // the next activity started for result.
        UiExample.initFacebook()
        val login = loginScreen()
        click(login, R.id.buttonFacebook)
        val dialog = shadowOf(login).nextStartedActivityForResult.intent
        shadowOf(login).receiveResult(dialog, Activity.RESULT_OK, StandInFacebookLogin.logIn(dialog, "bo@example.org", "Bo", "Lind"))
        assertTrue(next(login.outcomes).endsWith("(FACEBOOK, LOGIN)"))
        assertEquals("fb_auth", ConnectClient.token!!.grantType)
        // The screen has a single SSOFragment, and the token it keeps equals the Facebook SDK's
        // current access token.
        val screen = login.supportFragmentManager.fragments.filterIsInstance<SSOFragment>().single()
        assertEquals(AccessToken.getCurrentAccessToken().token, screen.token)

        click(login, R.id.buttonFacebook)
        val closed = shadowOf(login).nextStartedActivityForResult.intent
        // A closed dialog answers RESULT_CANCELED with the cancel data. After idling, no outcome
        // is queued and textError stays hidden, so closing is not reported as an error.
        shadowOf(login).receiveResult(closed, Activity.RESULT_CANCELED, StandInFacebookLogin.cancel(closed))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.outcomes.isEmpty())
        assertEquals("(hidden)", shown(login, R.id.textError))
    }

    @Test
    fun loginScreenRefusesEmptyOrMalformedFieldsWithoutAskingTheServer() {
        val login = loginScreen()
        // Registration form with e-mail and password but no name: the name check fires first.
        click(login, R.id.textSwitchAuthType)
        type(login, R.id.editTextEmail, EMAIL)
        type(login, R.id.editTextPassword, PASSWORD)
        click(login, R.id.buttonRegister)
        assertEquals("\"Please enter your name.\"", shown(login, R.id.textError))
        type(login, R.id.editTextName, "Ann")
        // Now a name is given but "ann@" is not a valid address, so the e-mail check fires.
        type(login, R.id.editTextEmail, "ann@")
        click(login, R.id.buttonRegister)
        assertEquals("\"Please enter a valid e-mail address.\"", shown(login, R.id.textError))
        // Back on the login form, an empty password is refused.
        click(login, R.id.textSwitchAuthType)
        type(login, R.id.editTextEmail, EMAIL)
        type(login, R.id.editTextPassword, "")
        click(login, R.id.buttonLogin)
        assertEquals("\"Please enter your password.\"", shown(login, R.id.textError))
        // Idling lets any posted request finish before the checks. The empty outcomes queue and
        // empty user list prove all three refusals happened without a request.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.outcomes.isEmpty())
        assertTrue(server.resources("users").isEmpty())
    }

    @Test
    fun loginScreenShowsTheServersRefusalAndAsksForTheTextedCode() {
        val login = loginScreen()
        register(login)
        type(login, R.id.editTextPassword, "wrong")
        click(login, R.id.buttonLogin)
        // The server answers the wrong password with status 400, and its message is shown in
        // textError.
        assertTrue(next(login.outcomes).startsWith("failed Error(status=400"))
        assertEquals("\"Wrong e-mail address or password\"", shown(login, R.id.textError))

        // From here on, the server wants a texted code for this e-mail. The next login fails with
        // code invalid_otp, shows the code step with the phone number and hides the error text.
        server.oauth2.requireOtp(EMAIL, "+15550100")
        type(login, R.id.editTextPassword, PASSWORD)
        click(login, R.id.buttonLogin)
        assertTrue(next(login.outcomes).contains("code=invalid_otp"))
        assertEquals("\"We sent a code by SMS to your phone number ending in +15550100.\"", shown(login, R.id.textOtpDescription))
        assertEquals("(hidden)", shown(login, R.id.textError))
        // A typed "000000" is refused with "The code is not correct."; its outcome is drained
        // without being checked.
        type(login, R.id.editTextOtpCode, "000000")
        click(login, R.id.buttonContinueOtp)
        next(login.outcomes)
        assertEquals("\"The code is not correct.\"", shown(login, R.id.textError))
        // The texted code is read from the last outbox message, taking everything after its last
        // space.
        type(login, R.id.editTextOtpCode, server.outbox().last().substringAfterLast(' '))
        click(login, R.id.buttonContinueOtp)
        assertTrue(next(login.outcomes).endsWith("(EMAIL, LOGIN)"))
        // A correct code signs in by e-mail and hides the code layout.
        assertEquals(View.GONE, login.findViewById<View>(R.id.layoutOtp)!!.visibility)
    }

    @Test
    fun backLeavesTheCodeStepThenTheRegistrationFormBeforeTheScreen() {
        val login = loginScreen()
        register(login)
        server.oauth2.requireOtp(EMAIL, "+15550100")
        click(login, R.id.buttonLogin)
        next(login.outcomes)
        // Switching to registration while the code step is showing sets up three layers for back
        // to undo.
        click(login, R.id.textSwitchAuthType)
        // Back presses undo one layer each: the first hides the code step, the second returns from
        // registration to login, and only the third finishes the activity.
        login.onBackPressed()
        assertEquals(View.GONE, login.findViewById<View>(R.id.layoutOtp)!!.visibility)
        assertEquals(SSOFragment.AuthType.REGISTER, login.authType)
        login.onBackPressed()
        assertEquals(SSOFragment.AuthType.LOGIN, login.authType)
        assertFalse(login.isFinishing)
        login.onBackPressed()
        assertTrue(login.isFinishing)
    }

    @Test
    fun loginScreenKeepsItsOneAuthFragmentWhenRotated() {
        // Registers LoginActivity in Robolectric's package manager with an AppCompat theme before
        // the controller builds it.
        shadowOf(context.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = LoginActivity::class.java.name; packageName = context.packageName; theme = R.style.Theme_AppCompat_Light_DarkActionBar
        })
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // After recreate, the fragment restored from saved state must be the only SSOFragment; a
        // second copy would make the count 2.
        screen.recreate()
        assertEquals(1, screen.get().supportFragmentManager.fragments.filterIsInstance<SSOFragment>().size)
    }

    @Test
    fun otpScreenRefusesAnEmptyCodeResendsItAndReturnsAuthOkForTheTextedCode() {
        // Creates the account on the server through a login screen, which is then dropped.
        loginScreen().also { register(it) }
        server.oauth2.requireOtp(EMAIL, "+15550100")
        val holder = Holder().also { guest(it) }
        // SsoOtpActivity reads its OAuthDataHolder through this static callback, so the callback
        // is set before the activity is opened.
        SsoOtpActivity.setDataHolderCallback(object : SsoOtpActivity.OauthDataHolderCallback {
            override val clientDataHolder: OAuthDataHolder get() = holder
        })
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Asks a plain host activity to start the code screen for result with request code 7. The
        // test builds SsoOtpActivity from the intent the host started; the trust-device option is
        // turned on.
        SsoOtpActivity.newInstanceForResult(host, 7, "", "+15550100", EMAIL, PASSWORD, "", "", displayTrustingDeviceOption = true)
        val otp = open(Robolectric.buildActivity(SsoOtpActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent))
        assertEquals("\"We sent a code by SMS to your phone number ending in +15550100.\"", shown(otp, R.id.textViewOtpDescription))

        click(otp, R.id.buttonContinueOtp)
        // An empty code is refused on the screen with "Please enter the code."
        assertEquals("\"Please enter the code.\"", shown(otp, R.id.textViewOtpError))
        // The outbox size is recorded before resending. The wait below ends only once a new text
        // has arrived and the resend button is enabled again.
        val texts = server.outbox().size
        click(otp, R.id.resendCode)
        waitFor { server.outbox().size > texts && otp.findViewById<View>(R.id.resendCode)!!.isEnabled }
        assertFalse(otp.isFinishing)

        type(otp, R.id.editTextOtp, server.outbox().last().substringAfterLast(' '))
        // Ticking trust-device before continuing is what the last assertion checks: a preference
        // keyed by EMAIL is stored.
        otp.findViewById<CheckBox>(R.id.checkboxTrustDevice)!!.isChecked = true
        click(otp, R.id.buttonContinueOtp)
        waitFor { otp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(otp).resultCode)
        // The screen finishes with RESULT_OK and returns AUTH_OK under EXTRA_RETURNED_CODE; -1 is
        // only the default if the extra is missing.
        assertEquals(SsoOtpActivity.AUTH_OK, shadowOf(otp).resultIntent.getIntExtra(SsoOtpActivity.EXTRA_RETURNED_CODE, -1))
        assertNotNull(PersistenceSharedPreferencesUtil.getString(otp, EMAIL))
    }

    @Test
    fun webLoginReadsTheTokenCookiesFetchesUserAndDeviceAndReportsSuccess() {
        loginScreen().also { register(it) }
        val holder = Holder().also { guest(it) }
        val web = open(Robolectric.buildActivity(WebLoginActivity::class.java))
        // The guest holder's anonymous token, the app acronym and the service are passed in, so
        // the first page can carry the anonymous token.
        web.startAuth(holder, SsoExample.CLIENT_ID, holder.anonymousAccessToken, appAcronym = SsoExample.APP, appService = SsoExample.SERVICE)
        val webView = web.findViewById<WebView>(R.id.webView)!!
        val page = shadowOf(webView).lastLoadedUrl
        // The first page loaded is on the SSO host and carries anon_token set to the holder's
        // anonymous token; page is also the failure message.
        assertTrue(page, page.startsWith("https://sso.vendor.example/") && page.contains("anon_token=${holder.anonymousAccessToken}"))

        // The login-page helper's signIn returns null when it succeeds. It signs in on the page at
        // the REST backend address with the registered credentials.
        assertEquals(null, SsoLoginPageStandIn.signIn(webView, page, Backend.REST_BACKEND_URL, EMAIL, PASSWORD))
        assertEquals("signed in", next(web.outcomes))
        // The holder's user id must be the server id of the user with this e-mail, and its device
        // id must be the one saved in Settings.
        val me = server.resources("users").single { it.getAsJsonObject("attributes").get("email")?.asString == EMAIL }
        assertEquals(me.get("id").asString, holder.oEuserId)
        assertEquals(holder.oEdeviceId, Settings.readDeviceId())
        // After sign-in, the holder's anonymous token is emptied.
        assertEquals("", holder.anonymousAccessToken)
    }

    @Test
    fun webLoginShowsTheErrorPageOnALoadErrorAndReportsMissingCookies() {
        val holder = Holder().also { guest(it) }
        val web = open(Robolectric.buildActivity(WebLoginActivity::class.java))
        web.startAuth(holder, SsoExample.CLIENT_ID, holder.anonymousAccessToken)
        val webView = web.findViewById<WebView>(R.id.webView)!!
        // Failing the load of the first page makes the WebView load an HTML error page through
        // loadDataWithBaseURL with the no-network message.
        SsoLoginPageStandIn.fail(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<h3>No network connection. Please check your connection and try again.</h3>"))

        // With every cookie removed, reaching AUTH_DONE is still taken over by the client, which
        // returns true, and the missing token cookies give "sign-in failed".
        CookieManager.getInstance().removeAllCookies(null)
        // The String overload of shouldOverrideUrlLoading is deprecated in the platform, hence the
        // suppression.
        @Suppress("DEPRECATION")
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, SsoLoginPageStandIn.AUTH_DONE))
        assertEquals("sign-in failed", next(web.outcomes))
    }

    @Test
    fun webLoginRemovesAPopupWhenThePageClosesIt() {
        val web = open(Robolectric.buildActivity(WebLoginActivity::class.java))
        val webView = web.findViewById<WebView>(R.id.webView)!!
        val transport = webView.WebViewTransport()
        // The Message's obj is the transport. onCreateWindow returns true and puts a new WebView
        // into the transport.
        assertTrue(webView.webChromeClient!!.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView!!
        // The popup is added to the activity's container; onCloseWindow must detach it again,
        // leaving no parent.
        assertEquals(web.findViewById<FrameLayout>(R.id.container), popup.parent)
        webView.webChromeClient!!.onCloseWindow(popup)
        assertNull(popup.parent)
    }

    @Test
    fun webLoginKeepsTokenCookiesWholeAndReportsAMissingOneAsAFailure() {
        val holder = Holder().also { guest(it) }
        val web = open(Robolectric.buildActivity(WebLoginActivity::class.java))
        web.startAuth(holder, SsoExample.CLIENT_ID, holder.anonymousAccessToken)
        val webView = web.findViewById<WebView>(R.id.webView)!!
        // The cookie names take an "acc" prefix in debug builds and "prod" otherwise, matching
        // what the web login reads.
        val env = if (BuildConfig.DEBUG) "acc" else "prod"
        // Sets fresh token cookies for the SSO host, with the refresh cookie only when refresh is
        // non-null, then triggers AUTH_DONE and returns the outcome it queues.
        fun authDone(access: String, refresh: String?): String {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().setCookie(SsoLoginPageStandIn.HOST, "${env}_mobile_sso=$access")
            refresh?.let { CookieManager.getInstance().setCookie(SsoLoginPageStandIn.HOST, "${env}_mobile_refresh_sso=$it") }
            CookieManager.getInstance().setCookie(SsoLoginPageStandIn.HOST, "${env}_mobile_lifetime_sso=3600")
            @Suppress("DEPRECATION")
            assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, SsoLoginPageStandIn.AUTH_DONE))
            return next(web.outcomes)
        }
        // An access cookie with no refresh cookie fails, and so does an empty access cookie with a
        // refresh cookie. Neither failure writes a permanent token into the holder.
        assertEquals("sign-in failed", authDone("a1", null))
        assertEquals("sign-in failed", authDone("", "r1"))
        assertEquals("", holder.permanentAccessToken)
        // Values containing '=' must come through whole, so "a1==" and "r1=" are split from their
        // names only at the first '='.
        authDone("a1==", "r1=")
        assertEquals("a1==" to "r1=", holder.permanentAccessToken to holder.refreshToken)
    }

    /** Idles the main looper until condition holds (30 s at most). */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "condition not met within 30 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Shared by register and the tests that sign in, so registration and login always use the same
     * credentials.
     */
    companion object {
        const val EMAIL = "ann@example.invalid"
        const val PASSWORD = "S3cret-pass"
    }
}

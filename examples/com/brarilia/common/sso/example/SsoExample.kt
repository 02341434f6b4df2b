/*
 * Runs the sign-in screens end to end inside a Robolectric test that is started from a plain main.
 * Run starts a BackendServer and points Backend, ConnectClient and the oauth2 library at it. It
 * then works LoginActivity, WebLoginActivity and SsoOtpActivity through their views and prints
 * each outcome. The activity subclasses push every callback into a LinkedBlockingQueue, and next()
 * idles the paused main looper until that queue yields. Holder keeps what the oauth2 library
 * saves, and guest() must fill it before the web login or OTP screen use it. All steps share one
 * server and one login screen, so their order matters.
 */
package com.brarilia.common.sso.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.android.volley.VolleyError
import com.brarilia.common.R
import com.brarilia.common.backend.Backend
import com.brarilia.common.database.Settings
import com.brarilia.common.sso.AuthenticatorResult
import com.brarilia.common.sso.SSOActivity
import com.brarilia.common.sso.SSOFragment
import com.brarilia.common.sso.model.User
import com.brarilia.common.sso.nativeauth.SsoOtpActivity
import com.brarilia.common.sso.webview.SsoWebActivity
import com.brarilia.common.ui.example.UiExample
import com.brarilia.connect.ConnectClient
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.standin.BackendServer
import com.brarilia.standin.SsoLoginPageStandIn
import com.facebook.AccessToken
import com.facebook.StandInFacebook
import com.facebook.login.StandInFacebookLogin
import com.google.android.gms.auth.api.signin.StandInGoogleSignIn
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedLooper

/**
 * Starts the backend stand-in, sets up connect and oauth2 as the app does, and uses the three SSO
 * screens as a user would, printing what comes back. Run:
 * `mvn -B -q test-compile exec:java -Dbuild.dir=/tmp/build-sso -Dexec.mainClass=com.brarilia.common.sso.example.SsoExample`
 */
object SsoExample {
    /**
     * APP is both the key of the app description given to BackendServer and the acronym passed to
     * ConnectClient, initClientOauth and startAuth, so every one of them names the same app.
     */
    const val APP = "vpn-android"
    const val SERVICE = "vpn"
    const val PARTNER = "brarilia"
    const val CLIENT_ID = "vpn-client"
    /**
     * One secret serves both ConnectClient.init and initClientOauth.
     */
    const val SECRET = "client-secret"

    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore runs Run under its RobolectricTestRunner, which is what makes the Android
        // classes usable from this main.
        val result = JUnitCore().run(Run::class.java)
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        // Any failed check or exception turns into exit code 1.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** The app's sign-in screen: SSOFragment in the app's SSOActivity, whose contract notes each outcome. */
    class LoginActivity : SSOActivity() {
        /**
         * Callbacks add to this queue on the main thread and next() drains it with a timed poll,
         * which is why it is a blocking queue.
         */
        val outcomes = LinkedBlockingQueue<String>()

        override fun getConfig() = SSOFragment.Config(googleClientId = "$APP.apps.googleusercontent.example")
        override fun afterAuthenticationBegin() {}
        /**
         * The text carries authMethod and authType, so a printed line tells which path (register,
         * login, Google, Facebook or code) produced the sign-in.
         */
        override fun afterAuthenticationSuccessful(user: User) = note("signed in $user ($authMethod, $authType)")
        override fun afterAuthenticationFailed(connectError: AuthenticatorResult.Error) = note("failed ${connectError.connectError}")

        /** The app's recovery page opens in the browser. */
        override fun onForgotPassword() {
            // Robolectric only records this intent, and the run reads its data back through
            // nextStartedActivity.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/password-recovery")))
            note("password recovery opened")
        }

        private fun note(outcome: String) { outcomes.add(outcome) }
    }

    /** The app's web sign-in: SsoWebActivity, noting what it reports. */
    class WebLoginActivity : SsoWebActivity() {
        val outcomes = LinkedBlockingQueue<String>()
        override fun onSsoAuthSuccess() { outcomes.add("signed in") }
        override fun onSsoAuthError() { outcomes.add("sign-in failed") }
        /**
         * The run triggers this by following the error page's close link, so the flag shows which
         * kind of load error the page reported.
         */
        override fun onAuthPageLoadError(noConnection: Boolean) { outcomes.add("page closed after load error, noConnection=$noConnection") }
        override fun onAuthPageLoaded() { outcomes.add("page loaded") }
    }

    /** The app's OAuthDataHolder: keeps what the oauth2 library saves. */
    class Holder : OAuthDataHolder {
        /**
         * Every field starts empty or zero and is filled only by the save methods the oauth2
         * library calls.
         */
        override var refreshToken: String? = null
        override var anonymousAccessToken = ""
        override var permanentAccessToken = ""
        override var expirationDate = 0L
        override var savedDate = 0L
        override val fcmToken: String? = null
        override var appInstance = ""
        var userData = ""
        var deviceData = ""
        /**
         * The id is data.id of the JSON saved by saveAppInstance, e.g. {"data":{"id":"a1"}} gives
         * "a1". It is "" before guest() has run.
         */
        override val appInstanceId get() = id(appInstance)
        /**
         * An empty result becomes null, whether nothing was saved yet or the JSON has no data.id.
         * A saved JSON without a "data" object makes getJSONObject throw.
         */
        override val oEuserId get() = id(userData).ifEmpty { null }
        override val oEdeviceId get() = id(deviceData).ifEmpty { null }
        override val hardwareId: String? = null
        override fun saveRefreshToken(token: String) { refreshToken = token }
        override fun savePermanentAnonymousAccessToken(token: String) { anonymousAccessToken = token }
        override fun savePermanentAccessToken(token: String) { permanentAccessToken = token }
        /**
         * The device clock reading at save time is stored next to expireIn, so the two can be
         * compared later.
         */
        override fun saveExpirationDate(expireIn: Long) { expirationDate = expireIn; savedDate = SystemClock.elapsedRealtime() }
        override fun saveAppInstance(appInstance: String) { this.appInstance = appInstance }
        override fun saveUserData(userData: String) { this.userData = userData }
        override fun saveDeviceData(deviceData: String) { this.deviceData = deviceData }
        /**
         * optString gives "" when id is absent.
         */
        private fun id(json: String) = if (json.isEmpty()) "" else JSONObject(json).getJSONObject("data").optString("id")
    }

    /**
     * Idles the main looper (a second of device time first) until the queue has an item, then once
     * more for what the screen posted before it.
     */
    fun <T> next(queue: LinkedBlockingQueue<T>): T {
        // The cast requires Robolectric's paused looper mode and throws ClassCastException under
        // any other mode.
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        // This first moves device time on by a second, so work the screen posted with a delay of
        // up to one second runs before polling starts.
        looper.idleFor(Duration.ofSeconds(1))
        // The deadline is on the wall clock, because server answers come from real threads and
        // device time does not bound them.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (true) {
            // Each poll waits up to 20 ms of real time. On an item, one more idle lets the screen
            // finish the main-thread work posted alongside the callback before the caller reads
            // its views.
            queue.poll(20, TimeUnit.MILLISECONDS)?.let { looper.idle(); return it }
            check(System.nanoTime() < deadline) { "no answer within 30 s" }
            // Idling between polls runs the answers that background threads posted to the main
            // looper; without it, callbacks that arrive through the main thread would never fire.
            looper.idle()
        }
    }

    /** Builds and shows an activity with the app's AppCompat theme. */
    fun <A : Activity> open(controller: ActivityController<A>): A =
        controller.also { it.get().setTheme(R.style.Theme_AppCompat_Light_DarkActionBar) }.setup().get()

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)
    /**
     * performClick returns false when no click listener is attached, so a dead button fails the
     * run here.
     */
    fun click(activity: Activity, id: Int) = check(activity.findViewById<View>(id)!!.performClick())
    /**
     * INVISIBLE and GONE both read as "(hidden)"; visible text is printed in quotes.
     */
    fun shown(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) "\"${it.text}\"" else "(hidden)" }

    /** Runs the oauth2 library's guest sign-up, as the app does at start, and waits for it. */
    fun guest(holder: Holder) {
        val done = LinkedBlockingQueue<String>()
        // All three listener methods feed one queue, so success and either error form end the
        // wait.
        OAuthApiUtils.initClientOauth(RuntimeEnvironment.getApplication(), false, SECRET, PARTNER, APP, holder, oauthInitListener = object : OauthInitListener {
            override fun onInitSuccess() { done.add("ok") }
            override fun onInitError(error: VolleyError?) { done.add("error $error") }
            override fun onInitError(error: VolleyError, type: String) { done.add("error $type $error") }
        })
        // Any error fails the run here, before later steps use a Holder with empty tokens.
        check(next(done) == "ok")
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], application = android.app.Application::class, shadows = [StandInFacebook.ShadowGraphRequest::class])
    class Run {
        @Test
        fun run() {
            val server = BackendServer(mapOf(APP to mapOf("name" to "Brarilia VPN", "type" to "android", "service" to SERVICE)))
            // The returned base is joined directly with the path prefixes below.
            val base = server.start()
            val context = RuntimeEnvironment.getApplication()
            val show = { name: String, value: Any? -> println("$name -> $value") }
            val ann = "ann@example.invalid"
            val password = "S3cret-pass"
            // The finally block stops the server even when a check throws.
            try {
                // What the app does at start: settings, backend addresses, connect and the oauth2 guest.
                Settings.init(context)
                // Robolectric reports a permission as denied until it is granted through the
                // application's shadow.
                shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
                UiExample.initFacebook()
                // Both backend addresses point at the same server under different path prefixes.
                Backend.REST_BACKEND_URL = base + "v2/"
                Backend.BACKEND_URL = base + "android/v2/"
                ConnectClient.init(context, base, PARTNER, CLIENT_ID, SECRET, APP, SERVICE, UUID.randomUUID().toString())
                println("server $base")

                // SSO login screen: register, refusals, login, Google, Facebook, recovery, Back.
                val login = open(Robolectric.buildActivity(LoginActivity::class.java))
                // This switches the screen to the registration form, whose name field the
                // following steps use.
                click(login, R.id.textSwitchAuthType)
                type(login, R.id.editTextEmail, ann)
                type(login, R.id.editTextPassword, password)
                // With the name empty, no outcome is queued, so the error text is read right away
                // instead of through next().
                click(login, R.id.buttonRegister)
                show("register with the name empty", "error shown ${shown(login, R.id.textError)}")
                type(login, R.id.editTextName, "Ann Example")
                click(login, R.id.buttonRegister)
                show("register (name, e-mail, password)", next(login.outcomes))
                // Back on the registration form returns to the login form rather than finishing;
                // the next line prints both facts.
                login.onBackPressed()
                show("Back on the registration form", "login form shown: ${login.findViewById<View>(R.id.buttonLogin)!!.visibility == View.VISIBLE}, finishing=${login.isFinishing}")
                type(login, R.id.editTextEmail, "ann.example.invalid")
                // The malformed address has no @, and it too is refused without an outcome.
                click(login, R.id.buttonLogin)
                show("login with a malformed e-mail", "error shown ${shown(login, R.id.textError)}")
                type(login, R.id.editTextEmail, ann)
                type(login, R.id.editTextPassword, "wrong")
                // A wrong password does reach the server, so the run waits for the failure outcome
                // before reading the error text.
                click(login, R.id.buttonLogin)
                show("login with a wrong password", next(login.outcomes) + ", error shown ${shown(login, R.id.textError)}")
                type(login, R.id.editTextPassword, password)
                click(login, R.id.buttonLogin)
                show("login", next(login.outcomes))

                click(login, R.id.buttonGoogle)
                // The click records a started-for-result intent. receiveResult then answers it as
                // the Google sign-in screen would, with the account built by StandInGoogleSignIn.
                val googleScreen = shadowOf(login).nextStartedActivityForResult
                shadowOf(login).receiveResult(googleScreen.intent, Activity.RESULT_OK, StandInGoogleSignIn.signIn("ann.example@gmail.example", "Ann Example"))
                show("Google sign-in (${googleScreen.intent.component?.shortClassName})", next(login.outcomes))
                // single() throws unless exactly one SSOFragment is attached.
                val screen = login.supportFragmentManager.fragments.filterIsInstance<SSOFragment>().single()
                click(login, R.id.buttonFacebook)
                val facebookDialog = shadowOf(login).nextStartedActivityForResult
                shadowOf(login).receiveResult(facebookDialog.intent, Activity.RESULT_OK,
                    StandInFacebookLogin.logIn(facebookDialog.intent, "ann@facebook.example", "Ann", "Example"))
                show("Facebook sign-in (${facebookDialog.intent.component?.shortClassName})", next(login.outcomes) +
                    " with token ${screen.token}, the one the dialog issued: ${screen.token == AccessToken.getCurrentAccessToken().token}")
                click(login, R.id.buttonFacebook)
                val closedDialog = shadowOf(login).nextStartedActivityForResult
                // A cancel queues no outcome, so next() cannot be used. One second of device time
                // is idled instead, and the queue is checked to still be empty.
                shadowOf(login).receiveResult(closedDialog.intent, Activity.RESULT_CANCELED, StandInFacebookLogin.cancel(closedDialog.intent))
                (shadowOf(Looper.getMainLooper()) as ShadowPausedLooper).idleFor(Duration.ofSeconds(1))
                show("Facebook dialog closed", "nobody signed in: ${login.outcomes.isEmpty()}, error shown ${shown(login, R.id.textError)}")
                click(login, R.id.textForgotPassword)
                // nextStartedActivity is the ACTION_VIEW intent that onForgotPassword started, and
                // its data is the recovery address.
                show("password recovery", next(login.outcomes) + ": " + shadowOf(login).nextStartedActivity.data)

                // Web login: the page loads (once it can't be reached), the user signs in on it.
                val holder = Holder()
                // guest() fills anonymousAccessToken, which startAuth is given next.
                guest(holder)
                val web = open(Robolectric.buildActivity(WebLoginActivity::class.java))
                web.startAuth(holder, CLIENT_ID, holder.anonymousAccessToken, appAcronym = APP, appService = SERVICE)
                val webView = web.findViewById<WebView>(R.id.webView)!!
                // The page is not rendered here; lastLoadedUrl only records what the WebView was
                // asked to load.
                val page = shadowOf(webView).lastLoadedUrl
                // The token is masked before printing.
                show("web login page", page.replace(holder.anonymousAccessToken, "<anonymous token>"))
                // After a failed load the client loads an error document with loadDataWithBaseURL,
                // and the regex takes its first h3 heading. !! fails if there is none.
                SsoLoginPageStandIn.fail(webView, page)
                show("page can't be reached", "error page shown: " + Regex("<h3>(.*)</h3>").find(shadowOf(webView).lastLoadDataWithBaseURL.data)!!.groupValues[1])
                // Calling the client with the error page's close URL stands for the user tapping
                // that link, since no page script runs here.
                @Suppress("DEPRECATION")
                webView.webViewClient.shouldOverrideUrlLoading(webView, "file:///android_asset/error/no-network-connection")
                show("its Close link", next(web.outcomes))
                SsoLoginPageStandIn.load(webView, page)
                show("page loaded", next(web.outcomes) + ", loader shown: ${web.findViewById<View>(R.id.loader)!!.visibility == View.VISIBLE}")
                // signIn returns null on success.
                check(SsoLoginPageStandIn.signIn(webView, page, Backend.REST_BACKEND_URL, ann, password) == null)
                // The sign-in on the page has saved user and device data into holder, and the ids
                // read from it are printed next to the one kept in Settings.
                show("signed in on the page", next(web.outcomes) + ", user ${holder.oEuserId}, device ${holder.oEdeviceId}, Settings device id ${Settings.readDeviceId()}")

                // Two-factor sign-in from now on: the login screen's code step.
                server.oauth2.requireOtp(ann, "+15550100")
                click(login, R.id.buttonLogin)
                show("login (account with a one-time code)", next(login.outcomes) + ", code step ${shown(login, R.id.textOtpDescription)}")
                type(login, R.id.editTextOtpCode, "000000")
                click(login, R.id.buttonContinueOtp)
                show("code step with a wrong code", next(login.outcomes) + ", error shown ${shown(login, R.id.textError)}")
                // The code is the last word of the newest texted message, e.g. "Your code is
                // 123456" gives "123456".
                type(login, R.id.editTextOtpCode, server.outbox().last().substringAfterLast(' '))
                click(login, R.id.buttonContinueOtp)
                show("code step with the texted code", next(login.outcomes))
                // Back on the login form finishes the activity, unlike Back on the registration
                // form earlier.
                login.onBackPressed()
                show("Back on the login form", "finishing=${login.isFinishing}")

                // OTP screen: the app's own login asks for a code, then opens the screen.
                val otpHolder = Holder().also { guest(it) }
                // The login below is expected to fail with a code request. parseOtpNumber takes
                // the phone ending from that error, or "" when there is none, and either string is
                // passed on as the ending.
                val phone = LinkedBlockingQueue<String>()
                OAuthController(otpHolder).loginEmail(ann, password, null, false, null, false, object : AuthenticationListener {
                    override fun onAuthSuccess() { phone.add("no code needed") }
                    override fun onAuthError(error: VolleyError) { phone.add(OAuthApiUtils.parseOtpNumber(error) ?: "") }
                }, object : UserCreationListener {
                    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {}
                    override fun onUserCreationError(error: VolleyError?) {}
                }, null)
                val ending = next(phone)
                // This is set before the screen is built, so the OTP screen signs in against
                // otpHolder.
                SsoOtpActivity.setDataHolderCallback(object : SsoOtpActivity.OauthDataHolderCallback {
                    override val clientDataHolder: OAuthDataHolder get() = otpHolder
                })
                // This records a started-for-result intent with request code 7 from login. The
                // screen is then built from that intent, because Robolectric does not launch it
                // itself.
                SsoOtpActivity.newInstanceForResult(login, 7, "", ending, ann, password, "", "", displayTrustingDeviceOption = true)
                val otp = open(Robolectric.buildActivity(SsoOtpActivity::class.java, shadowOf(login).nextStartedActivityForResult.intent))
                show("OTP screen", shown(otp, R.id.textViewOtpDescription) + ", trust option shown: ${otp.findViewById<View>(R.id.checkboxTrustDevice)!!.visibility == View.VISIBLE}")
                click(otp, R.id.buttonContinueOtp)
                show("continue with the code empty", "error shown ${shown(otp, R.id.textViewOtpError)}")
                // The outbox size is taken beforehand to show that resending added a message.
                val sent = server.outbox().size
                click(otp, R.id.resendCode)
                (shadowOf(Looper.getMainLooper()) as ShadowPausedLooper).idleFor(Duration.ofSeconds(1))
                show("resend the code", "server texted again: ${server.outbox().size > sent} (${server.outbox().last()}), still open: ${!otp.isFinishing}")
                type(otp, R.id.editTextOtp, server.outbox().last().substringAfterLast(' '))
                otp.findViewById<CheckBox>(R.id.checkboxTrustDevice)!!.isChecked = true
                click(otp, R.id.buttonContinueOtp)
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
                // No queue reports this end, so the loop polls isFinishing with real sleeps and
                // looper idles, under the same 30-second wall-clock limit.
                while (!otp.isFinishing) {
                    check(System.nanoTime() < deadline) { "the OTP screen didn't finish" }
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(20)
                }
                val result = shadowOf(otp)
                // getIntExtra gives -1 when the result carries no code.
                show("continue with the texted code, device trusted", "result ${if (result.resultCode == Activity.RESULT_OK) "RESULT_OK" else result.resultCode}, extra_code ${result.resultIntent.getIntExtra(SsoOtpActivity.EXTRA_RETURNED_CODE, -1)} " +
                    "(AUTH_OK=${SsoOtpActivity.AUTH_OK}), user ${otpHolder.oEuserId}")
            } finally {
                server.stop()
            }
        }
    }
}

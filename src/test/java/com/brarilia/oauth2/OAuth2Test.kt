package com.brarilia.oauth2

import android.Manifest
import android.content.Context
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.android.volley.VolleyError
import com.brarilia.common.backend.ActivePingWorker
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.LivePingWorker
import com.brarilia.common.database.Settings
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.example.OAuth2Example
import com.brarilia.oauth2.example.OAuth2Example.APP
import com.brarilia.oauth2.example.OAuth2Example.Holder
import com.brarilia.oauth2.example.OAuth2Example.PARTNER
import com.brarilia.oauth2.example.OAuth2Example.SECRET
import com.brarilia.oauth2.example.OAuth2Example.SERVICE
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.TrialListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.standin.BackendServer
import com.brarilia.standin.ShadowGoogleApi
import com.brarilia.standin.ShadowSafetyNetClient
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the oauth2 tests: a fresh backend stand-in per test, the library's base URL pointed at
 * it, and the app's parts the library leaves to its caller (the example's data holder, listeners, workers).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class, shadows = [ShadowSafetyNetClient::class, ShadowGoogleApi::class],
    instrumentedPackages = ["com.google.android.gms.safetynet", "com.google.android.gms.common.api"])
abstract class OAuth2Test {
    /**
     * Assigned anew before every test, so routes added by one test never reach another.
     */
    lateinit var server: BackendServer
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so the holder starts empty every time
     * until guest fills it.
     */
    val holder = Holder()

    @Before
    fun startServer() {
        server = BackendServer(mapOf(APP to mapOf("name" to "Brarilia VPN", "type" to "android", "service" to SERVICE)))
        // start() returns the base URL, and the library talks to its "v2/" path. This resets any
        // URL a previous test changed.
        Backend.REST_BACKEND_URL = server.start() + "v2/"
        Settings.init(context)
        // Lets the library read network state under Robolectric, which its connectivity checks
        // need.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    }

    @After
    fun stopServer() = server.stop()

    /** What a listener heard: "success", a response, or the error (null for an error without one). */
    data class Heard(val ok: Boolean, val error: VolleyError? = null, val response: JSONObject? = null, val text: String? = null) {
        // Parsed again on each read, and null when no error was heard.
        val parsed get() = error?.let { OAuthApiUtils.parseError(it) }
    }

    /** Every listener the library takes, each reporting its one outcome. */
    class Listener(val done: (Heard) -> Unit, private val reportsUser: Boolean = false) : OauthInitListener, AuthenticationListener, UserCreationListener,
        NetworkResultListener, DeviceCreationListener, RefreshTokenListener, AppInstanceUpdateListener, TrialListener,
        ReCaptchaListener, OAuthMigrationListener {
        override fun onInitSuccess() = done(Heard(true))
        override fun onInitError(error: VolleyError?) = done(Heard(false, error))
        /**
         * The type names the set-up step that failed and is kept in text.
         */
        override fun onInitError(error: VolleyError, type: String) = done(Heard(false, error, text = type))
        override fun onAuthSuccess() = done(Heard(true))
        override fun onAuthError(error: VolleyError) = done(Heard(false, error))
        /**
         * Reports only when reportsUser is set, as heardUser does. Otherwise a user-creation
         * success doesn't end the wait.
         */
        override fun onUserCreationSuccess(userDataResponse: JSONObject?) { if (reportsUser) done(Heard(true)) }
        /**
         * text "user" records that the failure came from user creation.
         */
        override fun onUserCreationError(error: VolleyError?) = done(Heard(false, error, text = "user"))
        override fun executeOnSuccess(response: JSONObject) = done(Heard(true, response = response))
        override fun executeOnError(error: VolleyError) = done(Heard(false, error))
        override fun onDeviceCreationSuccess() = done(Heard(true))
        override fun onDeviceCreationError(error: VolleyError?) = done(Heard(false, error))
        override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) = done(Heard(true))
        override fun onRefreshTokenError(error: VolleyError?) = done(Heard(false, error))
        override fun onUpdateSuccess() = done(Heard(true))
        /**
         * This callback carries no error, so it yields Heard(false).
         */
        override fun onUpdateError() = done(Heard(false))
        override fun onTrialSuccess(trialDataResponse: JSONObject) = done(Heard(true, response = trialDataResponse))
        override fun onTrialError(error: VolleyError?) = done(Heard(false, error))
        override fun onCaptchaSuccess(token: String?) = done(Heard(true, text = token))
        /**
         * The numeric captcha error code is kept as text.
         */
        override fun onCaptchaError(captchaError: Int) = done(Heard(false, text = captchaError.toString()))
        override fun oauthMigrationListenerSuccess(oAuthToken: String) = done(Heard(true, text = oAuthToken))
        override fun oauthMigrationListenerError(error: VolleyError, type: String) = done(Heard(false, error, text = type))
        /**
         * This overload has no type, so text stays null.
         */
        override fun oauthMigrationListenerError(error: VolleyError?) = done(Heard(false, error))
    }

    /** The app's trusted-device store. */
    class TrustedStore : TrustedTokenListener {
        /**
         * Kept only in memory, so onTrustedTokenRetrieved returns null until a token has been
         * received.
         */
        var token: String? = null
        override fun onTrustedTokenRetrieved() = token
        override fun onTrustedTokenReceived(trustedToken: String) { token = trustedToken }
    }

    fun <T> await(call: ((T) -> Unit) -> Unit): T = OAuth2Example.await(call)

    /**
     * Each call gets its own Listener, whose done completes the await.
     */
    fun heard(call: (Listener) -> Unit): Heard = await { done -> call(Listener(done)) }

    /** As heard, for a call whose user-creation listener hears its outcome (a user fetch). */
    fun heardUser(call: (Listener) -> Unit): Heard = await { done -> call(Listener(done, true)) }

    /** The app's start on a new install: client set-up and the anonymous chain. */
    fun guest(h: Holder = holder): Heard = heard { OAuthApiUtils.initClientOauth(context, false, SECRET, PARTNER, APP, h, oauthInitListener = it) }

    fun register(email: String = EMAIL): Heard {
        guest()
        // Runs guest first so holder holds an anonymous session, then registers with the anonymous
        // user from initAnonymousUser. The one listener serves both listener arguments.
        return heard { OAuthController(holder).register(email, PASSWORD, OAuthApiUtils.initAnonymousUser(context), false, it, it) }
    }

    /** WorkManager as work-testing sets it up: an in-memory database, the app's workers built without reflection. */
    fun initWorkManager() {
        // A single-thread executor runs the work. The factory builds only the two ping workers
        // directly, and returning null for any other class leaves WorkManager to build that worker
        // itself.
        val configuration = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setWorkerFactory(object : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = when (workerClassName) {
                ActivePingWorker::class.java.name -> ActivePingWorker(appContext, workerParameters)
                LivePingWorker::class.java.name -> LivePingWorker(appContext, workerParameters)
                else -> null
            }
        }).build()
        // Must run before WorkManager is first used, because setDelegate replaces the instance
        // that WorkManager.getInstance returns.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true))
    }

    /** Runs the enqueued unique work `name` once as WorkManager's test driver does, off the main thread. */
    fun runScheduled(name: String): ListenableWorker.Result = OAuth2Example.runScheduled(context, name)

    companion object {
        // Uses the reserved .invalid domain.
        const val EMAIL = "ann@example.invalid"
        const val PASSWORD = "S3cret-pass"
    }
}

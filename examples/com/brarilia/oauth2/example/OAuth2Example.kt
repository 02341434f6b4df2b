/*
 * Runs the oauth2 library end to end under Robolectric against a local backend server, printing
 * one line per call. main runs Run through JUnitCore. Run.run starts the server, sets up settings,
 * the backend URL and an in-memory WorkManager, then goes through guest sign-up, devices, app
 * instances, events, pings, sign-up, logins, reCAPTCHA, the EventBus controller and a legacy
 * migration. Each asynchronous call goes through await, which gives an Outcome or Events callback
 * a CompletableFuture and pumps the paused main looper until it completes. Holder carries state
 * between steps: the library saves tokens and JSON into it, and later steps read ids and tokens
 * back, so the steps depend on their order.
 */
package com.brarilia.oauth2.example

import android.Manifest
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.WorkInfo
import com.android.volley.VolleyError
import com.brarilia.common.authentication.oauth2.controller.AppEventsController
import com.brarilia.common.backend.ActivePingWorker
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.LivePingWorker
import com.brarilia.common.database.Settings
import com.brarilia.common.sso.nativeauth.OAuthCaptchaError
import com.brarilia.common.sso.nativeauth.OAuthCreateUserError
import com.brarilia.common.sso.nativeauth.OAuthRefreshTokenExpiredEvent
import com.brarilia.common.sso.nativeauth.OAuthResult
import com.brarilia.common.sso.nativeauth.SsoNativeController
import com.brarilia.connect.ConnectClient
import com.brarilia.oauth2.controller.AppInstanceController
import com.brarilia.oauth2.controller.DeviceController
import com.brarilia.oauth2.controller.DeviceEventController
import com.brarilia.oauth2.controller.LoginController
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.ReCaptchaController
import com.brarilia.oauth2.controller.TransactionsController
import com.brarilia.oauth2.controller.TrialController
import com.brarilia.oauth2.controller.UserController
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.UserProfile
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.TrialListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import com.brarilia.standin.BackendServer
import com.brarilia.standin.ShadowGoogleApi
import com.brarilia.standin.ShadowSafetyNetClient
import de.greenrobot.event.EventBus
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedLooper

/**
 * Starts the backend stand-in, sets the oauth2 library up the way the app does and runs each job
 * once, printing what comes back. Run:
 * `mvn -B -q test-compile exec:java -Dexec.mainClass=com.brarilia.oauth2.example.OAuth2Example`
 */
object OAuth2Example {
    /**
     * APP keys the app table the server is built with in Run, and it is also passed as app name,
     * licence id and purchase app, so these uses all share one value.
     */
    const val APP = "vpn-android"
    const val SERVICE = "vpn"
    const val PARTNER = "brarilia"
    const val CLIENT_ID = "vpn-client"
    const val SECRET = "client-secret"
    /**
     * The reCAPTCHA site key; the calls that pass an empty string instead show the error path.
     */
    const val SITE_KEY = "site-key-1"

    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore runs Run under its @RunWith runner, so Robolectric provides the Android
        // environment that a plain main method lacks.
        val result = JUnitCore().run(Run::class.java)
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        // Exit code 0 only when no test failed, otherwise 1; System.exit also ends the JVM while
        // non-daemon threads, such as the single-thread executor made in Run, are still alive.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** The app's OAuthDataHolder: keeps what the library saves, as an app keeps it in its preferences. */
    class Holder : OAuthDataHolder {
        /**
         * Every field starts null, empty or zero, which is the new-install state; the library
         * fills them through the save methods below.
         */
        override var refreshToken: String? = null
        override var anonymousAccessToken = ""
        override var permanentAccessToken = ""
        override var expirationDate = 0L
        override var savedDate = 0L
        /**
         * A fixed value that no save method changes.
         */
        override val fcmToken = "fcm-token-1"
        override var appInstance = ""
        /**
         * userData and deviceData hold the saved JSON:API documents as text; the ids below are
         * parsed from them again on every read.
         */
        var userData = ""
        var deviceData = ""
        /**
         * Empty string while no app instance is saved, because id returns "" for empty input.
         */
        override val appInstanceId get() = id(appInstance)
        /**
         * Here the empty string becomes null, so callers get null before a user or device is saved
         * or when data has no id, while appInstanceId stays "".
         */
        override val oEuserId get() = id(userData).ifEmpty { null }
        override val oEdeviceId get() = id(deviceData).ifEmpty { null }
        /**
         * Reads data.attributes.hardware_id: null when no device is saved, "" when the attribute
         * is missing, and a JSONException when data or attributes is missing.
         */
        override val hardwareId get() = if (deviceData.isEmpty()) null else JSONObject(deviceData).getJSONObject("data").getJSONObject("attributes").optString("hardware_id")
        /**
         * Prefers the logged-in token and falls back to the guest one: after register the
         * permanent token is used, and after clear() both are empty, so the result is "".
         */
        val accessToken get() = permanentAccessToken.ifEmpty { anonymousAccessToken }

        override fun saveRefreshToken(token: String) { refreshToken = token }
        override fun savePermanentAnonymousAccessToken(token: String) { anonymousAccessToken = token }
        override fun savePermanentAccessToken(token: String) { permanentAccessToken = token }
        /**
         * Stores the value as given and records device uptime at save time; in Run, await's
         * idleFor moves this clock forward one second per step.
         */
        override fun saveExpirationDate(expireIn: Long) {
            expirationDate = expireIn
            savedDate = SystemClock.elapsedRealtime()
        }
        override fun saveAppInstance(appInstance: String) { this.appInstance = appInstance }
        override fun saveUserData(userData: String) { this.userData = userData }
        override fun saveDeviceData(deviceData: String) { this.deviceData = deviceData }

        /** What the app does on logout: forget everything, so the next start signs up a guest again. */
        fun clear() {
            // Resets tokens and saved JSON only; expirationDate and savedDate keep their values.
            refreshToken = null; anonymousAccessToken = ""; permanentAccessToken = ""; appInstance = ""; userData = ""; deviceData = ""
        }

        /**
         * Empty input gives "", a document without data.id gives "", and malformed JSON or a
         * missing data object throws JSONException.
         */
        private fun id(json: String) = if (json.isEmpty()) "" else JSONObject(json).getJSONObject("data").optString("id")

        /**
         * User and device print "null" when unset, the app instance prints "-", and tokens are cut
         * by short.
         */
        override fun toString() = "user=$oEuserId device=$oEdeviceId appInstance=${appInstanceId.ifEmpty { "-" }} " +
            "anonymousToken=${short(anonymousAccessToken)} permanentToken=${short(permanentAccessToken)} refreshToken=${short(refreshToken)}"
    }

    /** The ids and states of a JSON:API list of app instances. */
    fun instances(json: String) = JSONObject(json).getJSONArray("data").let { data ->
        (0 until data.length()).map { data.getJSONObject(it).let { i -> i.getString("id") + " " + i.getJSONObject("attributes").getString("state") } }
    }

    /**
     * Keeps the first ten characters and adds an ellipsis, so a token of 14 characters prints as
     * its first 10 plus "…"; null and empty both print "-".
     */
    fun short(token: String?) = if (token.isNullOrEmpty()) "-" else token.take(10) + "…"

    /**
     * statusCode prints null when the error carries no network response; drop(1) leaves out the
     * first element of what parseError returns.
     */
    fun describe(error: VolleyError?) = if (error == null) "error null" else "error ${error.networkResponse?.statusCode} parseError=${OAuthApiUtils.parseError(error).drop(1)}"

    /** The listeners the app hands in, each reporting one outcome as text. */
    class Outcome(val done: (String) -> Unit, private val reportsUser: Boolean = false) : OauthInitListener, AuthenticationListener, UserCreationListener,
        NetworkResultListener, DeviceCreationListener, RefreshTokenListener, AppInstanceUpdateListener, TrialListener, ReCaptchaListener {
        /**
         * Every callback ends in done, which completes await's future; CompletableFuture.complete
         * ignores later calls, so when the same callback sits in two listeners, only the first
         * outcome counts.
         */
        override fun onInitSuccess() = done("success")
        override fun onInitError(error: VolleyError?) = done(describe(error))
        override fun onInitError(error: VolleyError, type: String) = done("$type ${describe(error)}")
        override fun onAuthSuccess() = done("success")
        override fun onAuthError(error: VolleyError) = done(describe(error))
        /**
         * User-creation success stays silent unless reportsUser is set, so in register and login
         * flows the future waits for the later auth or error callback; fetchUser passes true so
         * its success completes the wait.
         */
        override fun onUserCreationSuccess(userDataResponse: JSONObject?) { if (reportsUser) done("success") }
        override fun onUserCreationError(error: VolleyError?) = done("user creation ${describe(error)}")
        /**
         * The whole response JSON is reported; for fetchAppInstances Run feeds it to instances,
         * which throws JSONException when an error text comes back instead.
         */
        override fun executeOnSuccess(response: JSONObject) = done(response.toString())
        override fun executeOnError(error: VolleyError) = done(describe(error))
        override fun onDeviceCreationSuccess() = done("success")
        override fun onDeviceCreationError(error: VolleyError?) = done(describe(error))
        override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) = done("success")
        override fun onRefreshTokenError(error: VolleyError?) = done(describe(error))
        override fun onUpdateSuccess() = done("success")
        override fun onUpdateError() = done("error")
        override fun onTrialSuccess(trialDataResponse: JSONObject) = done("granted $trialDataResponse")
        override fun onTrialError(error: VolleyError?) = done("refused: ${describe(error)}")
        override fun onCaptchaSuccess(token: String?) = done("token $token")
        /**
         * The error code is printed as the number received.
         */
        override fun onCaptchaError(captchaError: Int) = done("error code $captchaError")
    }

    /** The app's trusted-device store: the token the server hands out after an OTP login on a trusted device. */
    class TrustedStore : TrustedTokenListener {
        /**
         * Null until the server hands out a trusted token; a new TrustedStore returns null from
         * onTrustedTokenRetrieved, so each new store carries nothing from earlier logins.
         */
        var token: String? = null
        override fun onTrustedTokenRetrieved() = token
        override fun onTrustedTokenReceived(trustedToken: String) { token = trustedToken }
    }

    /** EventBus subscriber for the events SsoNativeController and the token refresh post. */
    class Events {
        /**
         * Receives the next event; while null, events are dropped. Run reassigns it per step, and
         * it stays set afterwards, so later events still reach the previous callback or list.
         */
        var next: ((Any) -> Unit)? = null
        /**
         * This EventBus finds subscriber methods by the name onEvent and the parameter type, so
         * renaming them stops delivery; failed results become text through describe, and
         * successful ones pass as the event object.
         */
        fun onEvent(event: OAuthResult) = next?.invoke(if (event.success) event else "OAuthResult(false, ${describe(event.error)})")
        fun onEvent(event: OAuthCreateUserError) = next?.invoke(event)
        fun onEvent(event: OAuthCaptchaError) = next?.invoke(event)
        /**
         * Only the event's name is reported, since the test prints it and checks nothing else.
         */
        fun onEvent(event: OAuthRefreshTokenExpiredEvent) = next?.invoke("OAuthRefreshTokenExpiredEvent")
    }

    /** Builds the app's workers without reflection. */
    class Workers : WorkerFactory() {
        /**
         * A null result for any other class name lets createWorkerWithDefaultFallback, used in
         * runScheduled, fall back to WorkManager's reflective default factory.
         */
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
            when (workerClassName) {
                ActivePingWorker::class.java.name -> ActivePingWorker(appContext, workerParameters)
                LivePingWorker::class.java.name -> LivePingWorker(appContext, workerParameters)
                else -> null
            }
    }

    /**
     * Waits for what a call reports, idling the main looper, where Volley delivers; a second of
     * device time passes first, as it does between an app's steps.
     */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // The cast requires Robolectric's paused looper mode; in any other mode it throws
        // ClassCastException.
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        // Advances device time by one second and runs the tasks that come due, before the call is
        // started.
        looper.idleFor(Duration.ofSeconds(1))
        val result = CompletableFuture<T>()
        // The call may complete the future at once or later from a listener; both cases end the
        // loop below.
        call { result.complete(it) }
        // The 30-second limit is wall time, unlike the one second of device time above.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!result.isDone) {
            // check throws IllegalStateException with this message when the deadline passes.
            check(System.nanoTime() < deadline) { "no answer within 30 s" }
            // Waits up to 50 ms for work posted to the main thread from other threads, such as
            // Volley's network threads delivering responses, then idle runs everything that is
            // due.
            looper.poll(50)
            looper.idle()
        }
        // The future is only ever completed with a value, so get returns at once here.
        return result.get()
    }

    /**
     * Runs the unique periodic work `name` once, as WorkManager's test driver does: the worker the
     * configured factory builds from the stored request does its work off the main thread.
     */
    fun runScheduled(context: Context, name: String): ListenableWorker.Result {
        // Returns the delegate installed in Run, so this sees the same in-memory database and
        // configuration.
        val workManager = WorkManagerImpl.getInstance(context)
        // single throws unless exactly one work item under this unique name is ENQUEUED; the
        // worker is never run through WorkManager here, so its stored state does not change.
        val id = workManager.getWorkInfosForUniqueWork(name).get().single { it.state == WorkInfo.State.ENQUEUED }.id.toString()
        // Throws NullPointerException if the spec is gone from the database.
        val spec = workManager.workDatabase.workSpecDao().getWorkSpec(id)!!
        // Builds the parameters by hand from the stored spec: its id, input and tags, run attempt
        // 0, its generation, and the executors and updaters of the same WorkManager.
        val params = WorkerParameters(
            UUID.fromString(spec.id), spec.input, workManager.workDatabase.workTagDao().getTagsForWorkSpecId(spec.id),
            WorkerParameters.RuntimeExtras(), 0, spec.generation, workManager.configuration.executor, workManager.workTaskExecutor,
            workManager.configuration.workerFactory, WorkProgressUpdater(workManager.workDatabase, workManager.workTaskExecutor),
            WorkForegroundUpdater(workManager.workDatabase, workManager.processor, workManager.workTaskExecutor)
        )
        // Asks Workers first, so the two ping workers are built with the app's constructors.
        val worker = workManager.configuration.workerFactory.createWorkerWithDefaultFallback(context, spec.workerClassName, params)!!
        // Runnable::run fires the listener on whichever thread completes the worker's future,
        // while await pumps the main looper, so a worker that waits for main-thread deliveries can
        // still finish.
        return await { done -> worker.startWork().let { work -> work.addListener({ done(work.get()) }, Runnable::run) } }
    }

    /**
     * A plain Application runs, so no application class of the program starts; the SafetyNet and
     * Google API packages are listed as instrumented because Robolectric applies shadows only to
     * instrumented classes.
     */
    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], application = android.app.Application::class, shadows = [ShadowSafetyNetClient::class, ShadowGoogleApi::class],
        instrumentedPackages = ["com.google.android.gms.safetynet", "com.google.android.gms.common.api"])
    class Run {
        @Test
        fun run() {
            // One app entry, keyed by APP, whose service is SERVICE.
            val server = BackendServer(mapOf(APP to mapOf("name" to "Brarilia VPN", "type" to "android", "service" to SERVICE)))
            // The result is joined directly with "v2/" below, so it has to end with a slash.
            val base = server.start()
            val context = RuntimeEnvironment.getApplication()
            // Registered on the default bus before any step and unregistered in finally, so a
            // later run in the same JVM starts without this subscriber.
            val events = Events().also { EventBus.getDefault().register(it) }
            // Prints "name -> value".
            val show = { name: String, value: Any? -> println("$name -> $value") }
            try {
                // What the app's Application and start do: settings, permission, backend address, WorkManager.
                Settings.init(context)
                // Network-state permission granted up front, as an installed app would hold it.
                shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
                // A global setting read by the backend code, so it is set before any ping worker
                // is scheduled.
                Backend.REST_BACKEND_URL = base + "v2/"
                // WorkManager set up as work-testing does (in-memory database), the app's workers built by its factory.
                val configuration = Configuration.Builder().setWorkerFactory(Workers()).setExecutor(Executors.newSingleThreadExecutor()).build()
                // The last argument selects an in-memory database; the delegate has to be in place
                // before any scheduleWorker or runScheduled call.
                WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true))
                println("server $base, REST_BACKEND_URL=${Backend.REST_BACKEND_URL}")

                // Client set-up and the anonymous chain (token, user, device, token, app instance).
                val holder = Holder()
                // Starts a fresh guest session on holder; Run calls it after every clear() so each
                // flow begins from an anonymous session.
                val guest = { await<String> { OAuthApiUtils.initClientOauth(context, false, SECRET, PARTNER, APP, holder, oauthInitListener = Outcome(it)) } }
                // holder is still empty here, hence the new-install case.
                show("initClientOauth (new install)", guest())
                println("  holder: $holder")
                // The same call on the now filled holder.
                show("initClientOauth (set up before)", await<String> { OAuthApiUtils.initClientOauth(context, false, SECRET, PARTNER, APP, holder, oauthInitListener = Outcome(it)) })
                // Shares holder, so tokens the controller refreshes land in it.
                val controller = OAuthController(holder)
                // Captured before the refresh so the line below can show whether the guest token
                // changed.
                val before = holder.anonymousAccessToken
                show("refreshToken", await<String> { controller.refreshToken(Outcome(it)) } + ", new access token: ${holder.anonymousAccessToken != before}")

                // Device and app instances.
                show("fetchDevice", await<String> { DeviceController(holder.accessToken, holder).fetchDevice(Outcome(it)) } + ", hardware id ${holder.hardwareId}")
                // The hardware id is read after await returns, so it shows the device JSON the
                // holder has at that moment.
                show("updateDeviceHardwareid", await<String> { DeviceController(holder.accessToken, holder).updateDeviceHardwareid(holder.oEdeviceId, "new-hardware-id", Outcome(it)) } + ", hardware id ${holder.hardwareId}")
                // A separate holder takes the new app instance, so holder keeps its own; second's
                // id is used for the update and delete below.
                val second = Holder()
                // The new instance is created with a different messaging token than holder's.
                show("createAnonymousAppInstance", await<String> { AppInstanceController().createAnonymousAppInstance(OAuthApiUtils.getAuthorisation(holder.accessToken), APP, holder.oEdeviceId, holder.oEuserId, "fcm-token-2", second, Outcome(it)) } + ", id ${second.appInstanceId}")
                // The raw JSON list is reduced to "id state" lines by instances.
                show("fetchAppInstances", instances(await { controller.fetchAppInstances(APP, SERVICE, holder.oEdeviceId, Outcome(it), null) }))
                // Runs the state update on the second instance only.
                show("updateAppInstanceState", await<String> { controller.updateAppInstanceState(second.appInstanceId, Outcome(it)) })
                // Deletes through NetworkManager directly, with the Authorization value built from
                // the current token.
                show("deleteAppInstance", await<String> { NetworkManager.deleteAppInstance(OAuthApiUtils.getAuthorisation(holder.accessToken), second.appInstanceId, Outcome(it)) })
                // Listed again so the output shows the list without the deleted instance.
                show("fetchAppInstances (after the delete)", instances(await { controller.fetchAppInstances(APP, SERVICE, holder.oEdeviceId, Outcome(it), null) }))

                // Device events and app events.
                show("createDeviceEvent", await<String> { DeviceEventController().createDeviceEvent(OAuthApiUtils.getAuthorisation(holder.accessToken), "vpn_connected", holder.oEdeviceId!!, holder.hardwareId!!, hashMapOf("server" to "de-1"), Outcome(it)) })
                // Sent with holder's own app instance id and a JSON payload.
                show("createAppEvent", await<String> { AppEventsController().createEvent(OAuthApiUtils.getAuthorisation(holder.accessToken), "connect", SERVICE, "connected", JSONObject().put("server", "de-1"), holder.appInstanceId, networkResultListener = Outcome(it)) })

                // The active ping: scheduled by the app, run once.
                show("ActivePingWorker.scheduleWorker", ActivePingWorker.scheduleWorker(context, holder))
                // The name passed here has to be the unique work name the scheduler used, or
                // single in runScheduled throws.
                show("ActivePingWorker run", runScheduled(context, "active_ping_tag"))

                // Register, then the user's own data.
                val ann = "ann@example.invalid"
                // The same password is used for every later sign-up and login.
                val password = "S3cret-pass"
                // Both listener slots share one callback, so the first outcome reported ends the
                // wait.
                show("register", await<String> { controller.register(ann, password, OAuthApiUtils.initAnonymousUser(context), false, Outcome(it), Outcome(it)) })
                println("  holder: $holder")
                // Built with the permanent token that register saved into holder.
                val user = UserController(holder.permanentAccessToken)
                // Reports success through reportsUser, then prints the user JSON saved into holder
                // rather than the callback text.
                show("fetchUser (me)", await<String> { user.fetchUser(Outcome(it, true), holder) }.let { holder.userData })
                // The consent date is sent as 0.
                show("updateUserConsent", await<String> { user.updateUserConsent(0L, Outcome(it)) })
                // The reply is cut to 60 characters; outbox lists the messages the server has sent
                // so far.
                show("confirmUserEmail", await<String> { user.confirmUserEmail(Outcome(it)) }.take(60) + "…, server outbox: ${server.outbox()}")
                // Parsed from the user JSON fetched above, so it follows any changes made by the
                // consent and e-mail steps only if the holder was updated.
                val profile = UserProfile(holder.userData)
                val picture = profile.picture(context)
                // The bytes are decoded only to print the image size.
                val bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.size)
                // Initials come from first name, last name and e-mail as UserProfile holds them.
                show("UserProfile", "email=${profile.email} consent=${profile.gdprConsentDate} initials=${profile.generatePictureText(profile.firstName, profile.lastName, profile.email)} picture=PNG ${bitmap.width}x${bitmap.height}, ${picture.size} bytes")

                // Trial (the licence server refuses) and a purchase record.
                show("trial", await<String> { TrialController(OAuthApiUtils.getAuthorisation(holder.accessToken), licenseId = APP, trialListener = Outcome(it)).activate() })
                val purchase = TransactionDataHolder(APP, context.packageName, "vpn.monthly", "purchase-token-1", "GPA.1234", "4.99", "EUR", 1, "month", 1, "subscription")
                // Unlike several calls above, this one gets the raw token, not
                // OAuthApiUtils.getAuthorisation's result.
                show("createTransaction", await<String> { TransactionsController().createTransaction(holder.accessToken, ann, holder, purchase, Outcome(it)) })

                // A refresh token past its 60 days is not sent: the event is posted instead.
                server.oauth2.setRefreshTokenAgeSeconds(TimeUnit.DAYS.toSeconds(61))
                // 61 days is 5,270,400 seconds, one day past the limit named above.
                show("refreshToken (server hands out a token made 61 days ago)", await<String> { controller.refreshToken(Outcome(it)) })
                // Later tokens are new again, while holder still keeps the old refresh token
                // checked next.
                server.oauth2.setRefreshTokenAgeSeconds(0)
                show("hasRefreshTokenExpiredLocally", OAuthApiUtils.hasRefreshTokenExpiredLocally(holder.refreshToken!!))
                // Collects everything posted during the next refresh; events.next keeps pointing
                // here until the SSO steps reassign it.
                val expired = mutableListOf<Any>()
                events.next = { expired.add(it) }
                // The list is printed after await returns, so it holds the events posted up to
                // then.
                show("refreshToken (expired)", await<String> { controller.refreshToken(Outcome(it)) } + ", posted: $expired")

                // Logout; the app forgets its tokens and signs up a guest again.
                val (access, refresh) = holder.permanentAccessToken to holder.refreshToken!!
                // The tokens are captured before clear() below empties holder, and reused for the
                // check after logout.
                show("logout", await<String> { OAuthApiUtils.logout(access, refresh, holder, Outcome(it)) })
                // The token from before logout is used again to show the server's answer to it.
                show("fetchUser (logged out token)", await<String> { UserController(access).fetchUser(Outcome(it, true), holder) })
                holder.clear()
                // holder was cleared just before, so this is a new guest sign-up.
                show("initClientOauth (after logout)", guest())

                // Login with e-mail and password: wrong password, one-time code, trusted device.
                show("loginEmail (wrong password)", await<String> { controller.loginEmail(ann, "wrong", null, false, null, false, Outcome(it), Outcome(it)) })
                // From now on the server asks this account for a one-time code.
                server.oauth2.requireOtp(ann, "+15550100")
                val trusted = TrustedStore()
                // Set by the override below so the number the code went to can be read from the
                // error.
                var otpError: VolleyError? = null
                // Delegation keeps every other callback of Outcome; only onAuthError is overridden
                // to keep the error as well.
                val withoutCode = await<String> { done -> controller.loginEmail(ann, password, null, true, "captcha-1", false, object : AuthenticationListener by Outcome(done) {
                    override fun onAuthError(error: VolleyError) { otpError = error; done(describe(error)) }
                }, Outcome(done), trusted) }
                // The last outbox entry is the message carrying the code.
                show("loginEmail (account with OTP, no code)", "$withoutCode, OTP sent to ${OAuthApiUtils.parseOtpNumber(otpError!!)}, server outbox: ${server.outbox().last()}")
                // Takes the text after the last space as the code, so this relies on the message
                // ending with it.
                val code = server.outbox().last().substringAfterLast(' ')
                // Same login with the code and the trusted flag set; the store then keeps the
                // token the server hands out.
                show("loginEmail (code, trusted device)", await<String> { controller.loginEmail(ann, password, code, true, "captcha-1", false, Outcome(it), Outcome(it), trusted) } + ", trusted token kept: ${short(trusted.token)}")
                println("  holder: $holder")
                // Logs out with the current tokens before the next guest session.
                show("logout", await<String> { OAuthApiUtils.logout(holder.permanentAccessToken, holder.refreshToken!!, holder, Outcome(it)) })
                holder.clear()
                show("initClientOauth", guest())
                // No code and the flag off: only the kept trusted token goes with this login.
                show("loginEmail (trusted token, no code)", await<String> { controller.loginEmail(ann, password, null, false, null, false, Outcome(it), Outcome(it), trusted) })

                // Google and Facebook grants, auto-login; each from a fresh guest.
                for ((name, grant) in listOf("Google" to OauthParams.GOOGLE_GRANT_TYPE, "Facebook" to OauthParams.FB_GRANT_TYPE)) {
                    // Each grant starts from a cleared holder and a new guest, so one login's
                    // tokens do not carry into the next.
                    holder.clear()
                    guest()
                    // The holder is printed after each login to show what it saved.
                    show("loginWithFbOrGoogle ($name)", await<String> { controller.loginWithFbOrGoogle("$name-token-1", grant, null, false, false, Outcome(it), Outcome(it)) } + ", $holder")
                }
                holder.clear()
                guest()
                // LoginController gets holder directly, so what it saves is printed straight
                // after.
                show("autoLogin", await<String> { LoginController(holder).autoLogin("custom-login-token-1", Outcome(it), Outcome(it)) } + ", $holder")

                // reCAPTCHA through SafetyNet (its round trip with Google is the stand-in).
                show("verifyWithRecaptcha", await<String> { ReCaptchaController().verifyWithRecaptcha(context, SITE_KEY, Outcome(it)) })
                // An empty site key, so the error callback answers.
                show("verifyWithRecaptcha (no site key)", await<String> { ReCaptchaController().verifyWithRecaptcha(context, "", Outcome(it)) })

                // SsoNativeController: every result arrives on EventBus.
                val sso = SsoNativeController(holder)
                // A second account, used only by the EventBus controller steps.
                val bob = "bob@example.invalid"
                holder.clear()
                guest()
                // events.next is set inside the call, so the first event posted ends this wait;
                // await<Any> because Events passes either an event object or a text.
                show("SsoNativeController.register", await<Any> { events.next = it; sso.register(bob, password, OAuthApiUtils.initAnonymousUser(context), false) })
                holder.clear()
                guest()
                // Same e-mail again after a fresh guest, so the server reports it as taken.
                show("SsoNativeController.register (taken)", await<Any> { events.next = it; sso.register(bob, password, OAuthApiUtils.initAnonymousUser(context), false) })
                // An empty site key on the captcha path, answered by an event as well.
                show("SsoNativeController.captcha (no site key)", await<Any> { events.next = it; sso.captcha(context, "") })
                // Three wrong logins through the other controller; their outcomes are not printed.
                repeat(3) { await<String> { controller.loginEmail(bob, "wrong", null, false, null, false, Outcome(it), Outcome(it)) } }
                // A new TrustedStore, so no trusted token helps this login.
                show("SsoNativeController.login (3 wrong passwords before)", await<Any> { events.next = it; sso.login(bob, password, false, TrustedStore()) })
                // Threads alive before the captcha call, so the one it starts can be told apart.
                val listenerThreads = Thread.getAllStackTraces().keys
                // Its answer comes from a new thread, which the next line joins for up to five
                // seconds.
                sso.captcha(context, SITE_KEY)
                // ReCaptchaController answers on a thread of its own: wait for it before logging in.
                (Thread.getAllStackTraces().keys - listenerThreads).filter { it.name.startsWith("Thread-") }.forEach { it.join(5_000) }
                // The login retried once that thread has finished.
                show("SsoNativeController.login (after captcha)", await<Any> { events.next = it; sso.login(bob, password, false, TrustedStore()) })
                holder.clear()
                guest()
                // From a new guest, like the other social logins above.
                show("SsoNativeController.loginWithGoogleOrFacebook", await<Any> { events.next = it; sso.loginWithGoogleOrFacebook("google-token-2", OauthParams.GOOGLE_GRANT_TYPE, false, TrustedStore()) })

                // Migration of a registered legacy account: an older client (connect) holds its session.
                ConnectClient.init(context, base, PARTNER, CLIENT_ID, SECRET, APP, SERVICE, "legacy-hardware-id")
                // Creates a registered account in the older client; the result is not used.
                await<Any> { ConnectClient.registerWithEmail("carl@example.invalid", password, "Carl", it) }
                // A new holder, so the migration starts with no tokens of this library.
                val migrated = Holder()
                // This overload also gets CLIENT_ID and true, which the guest set-up calls leave
                // out.
                show("initClientOauth (registered legacy account)", await<String> { OAuthApiUtils.initClientOauth(context, true, SECRET, CLIENT_ID, PARTNER, APP, migrated, oauthInitListener = Outcome(it)) })
                val carl = UserProfile(migrated.userData)
                // Shows what the migration saved: ids, tokens, e-mail, initials and the device's
                // hardware id.
                println("  holder: $migrated, email=${carl.email}, initials=${carl.generatePictureText(carl.firstName, carl.lastName, carl.email)}, device hardware id ${migrated.hardwareId}")

                // The live ping (connect's session) and the active ping of an app instance that is gone.
                show("LivePingWorker.scheduleWorker", LivePingWorker.scheduleWorker(context))
                // Looked up by the unique name the live ping scheduler used.
                show("LivePingWorker run", runScheduled(context, "live_ping_tag"))
                // Points at the app instance deleted above, with the current access token and an
                // expiry of 3600.
                val gone = Holder().apply { saveAppInstance(second.appInstance); savePermanentAnonymousAccessToken(holder.accessToken); saveExpirationDate(3600) }
                // Schedules again for this holder, then runs the single enqueued active ping.
                show("ActivePingWorker run (app instance deleted)", ActivePingWorker.scheduleWorker(context, gone).let { runScheduled(context, "active_ping_tag") })
                // The server is stopped first so the last ping runs with no backend.
                server.stop()
                // Runs the live ping once more with the server down.
                show("LivePingWorker run (server down)", runScheduled(context, "live_ping_tag"))
            } finally {
                // Always unregistered, even when a step threw.
                EventBus.getDefault().unregister(events)
                // On a normal run the server was already stopped above, so stop runs twice; after
                // a failure this is the one stop.
                server.stop()
            }
        }
    }
}

/*
 * Drives the common library end to end inside a Robolectric test. main runs the Run class through
 * JUnitCore and exits with 0 or 1. Run starts a local BackendServer, points Backend's two URLs and
 * the app settings at it, then calls each library entry point once and prints the result. Calls
 * that answer through callbacks go through await, which waits on a latch while idling the main
 * looper so that responses posted there get delivered; oauth and login wrap it with listener
 * objects. An Events subscriber on the default EventBus collects the library's events, and the
 * finally block unregisters it and stops the server.
 */
package com.brarilia.common.example

import android.Manifest
import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.brarilia.common.CommonLibrary
import com.brarilia.common.GeneralPrefs
import com.brarilia.common.authentication.Authentication
import com.brarilia.common.authentication.AuthenticationListener
import com.brarilia.common.authentication.models.Subscription
import com.brarilia.common.authentication.models.User
import com.brarilia.common.authentication.models.UserProfile
import com.brarilia.common.backend.Backend
import com.brarilia.common.database.Settings
import com.brarilia.common.events.AuthFailEvent
import com.brarilia.common.events.AuthSuccessEvent
import com.brarilia.common.events.ServerUIDUpdatedEvent
import com.brarilia.common.gcm.GCMRegistration
import com.brarilia.common.id.HardwareIdentifiers
import com.brarilia.common.security.new_aes.EncryptionProviderAes
import com.brarilia.common.tracking.EventProperties
import com.brarilia.common.tracking.TrackingEvent
import com.brarilia.common.tracking.TrackingManager
import com.brarilia.common.unifiedapi.OauthListener
import com.brarilia.common.unifiedapi.OauthManager
import com.brarilia.common.unifiedapi.UnifiedApiManager
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.common.utils.DeviceInfo
import com.brarilia.common.utils.ForegroundAppInfoUtility
import com.brarilia.common.utils.HashUtility
import com.brarilia.common.utils.ObjectSerializerUtility
import com.brarilia.common.utils.PackageUtilities
import com.brarilia.common.utils.ProgressDialogUtil
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.common.utils.StorageUtilities
import com.brarilia.common.utils.TypefaceUtil
import com.brarilia.common.utils.ViewUtility
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.loginWithEmail
import com.brarilia.standin.BackendServer
import com.google.android.gms.plus.model.people.Person
import com.gustavofao.jsonapi.Models.JSONApiObject
import de.greenrobot.event.EventBus
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the backend stand-in (REST and legacy routes), sets the common library up the way an app
 * does and runs each job once, printing what comes back. Run:
 * `mvn -B -q test-compile exec:java -Dexec.mainClass=com.brarilia.common.example.CommonExample`
 */
object CommonExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore runs Run as a test class so that the Robolectric runner supplies the Android
        // environment and the shadows used throughout run.
        val result = JUnitCore().run(Run::class.java)
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        // Exits with status 1 when any failure was recorded, so a script running the example can
        // tell a failed run from a passing one.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** Waits for a callback delivered on the main looper (Volley's), idling the looper meanwhile. */
    fun <T> await(start: ((T) -> Unit) -> Unit): T {
        // Has a count of one, so the first callback releases the wait; a later callback only
        // overwrites result.
        val done = CountDownLatch(1)
        var result: T? = null
        // start receives the completion lambda. The latch's countDown and await make the
        // callback's write to result visible to this thread, even when the callback ran on another
        // thread.
        start { result = it; done.countDown() }
        val deadline = System.currentTimeMillis() + 20_000
        // Polls in 5 ms slices. Each miss drains the main looper once, because a callback queued
        // there only runs while this thread idles it. If no answer comes, check throws
        // IllegalStateException after 20 s.
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "no answer within 20 s" }
        }
        // The cast is unchecked because T is erased; a callback that delivered null makes this
        // return null.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** The caller's OauthListener: reports the user or the error. */
    fun oauth(call: (OauthListener) -> Unit): String = await { done ->
        call(object : OauthListener {
            // This is the unified-api User, not the authentication model imported above. Both
            // success and error become one text line, so every flow yields a String.
            override fun onAuthSuccess(user: com.brarilia.common.unifiedapi.Models.User) =
                done("success: user id=${user.id} email=${user.email} country=${user.country} language=${user.language}")

            override fun onAuthError(errorType: String?, errorMessage: String?) = done("error: $errorType $errorMessage")
        })
    }

    /** The caller's AuthenticationListener (held weakly by the library, so kept here until the answer). */
    class Login : AuthenticationListener {
        /**
         * Counted down by whichever callback fires first; outcome holds the text written by the
         * last callback that ran.
         */
        val done = CountDownLatch(1)
        var outcome = ""
        override fun onAuthSuccess(user: User?, subscription: Subscription?) {
            outcome = "success: user email=${user?.email} first=${user?.firstName} last=${user?.lastName}, $subscription"
            done.countDown()
        }

        override fun onAuthError(errorCode: Int, errorMessage: String?) {
            outcome = "error: $errorCode $errorMessage"
            done.countDown()
        }
    }

    /**
     * The listener stays in a local val until the answer arrives, because the library keeps only a
     * weak reference to it.
     */
    fun login(call: (AuthenticationListener) -> Unit): String {
        val listener = Login()
        call(listener)
        // The latch wait blocks a helper thread while await idles the main looper on this thread,
        // because the listener is called from looper work that would never run if this thread
        // blocked.
        await<Unit> { finished -> Thread { listener.done.await(20, TimeUnit.SECONDS); finished(Unit) }.start() }
        return listener.outcome
    }

    /** Receives the library's EventBus events. */
    class Events {
        /**
         * The wait after the legacy hardware id step polls this list from another thread, so that
         * poll and the ServerUIDUpdatedEvent append both synchronize on the list.
         */
        val seen = mutableListOf<String>()
        /**
         * EventBus dispatches to public methods named onEvent by parameter type, so each overload
         * receives only its own event class.
         */
        fun onEvent(e: AuthSuccessEvent) { seen += "AuthSuccessEvent(${e.user?.email}, ${e.subscription})" }
        fun onEvent(e: AuthFailEvent) { seen += "AuthFailEvent(${e.errorCode}, ${e.errorMessage})" }
        fun onEvent(e: ServerUIDUpdatedEvent) { synchronized(seen) { seen += "ServerUIDUpdatedEvent" } }
    }

    /**
     * Uses SDK 35 with a plain Application, so the runner starts no application class of the
     * library; all setup happens by hand inside run.
     */
    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], application = android.app.Application::class)
    class Run {
        @Test
        fun run() {
            // start returns the base URL, and the paths appended to it below assume it ends with a
            // slash.
            val server = BackendServer()
            val base = server.start()
            val context = RuntimeEnvironment.getApplication()
            val events = Events()
            // Registered before any call, so events posted by the first logins are collected too.
            EventBus.getDefault().register(events)
            try {
                // Set up as the app does: Settings, backend addresses, app/partner ids, the OAuth client secret.
                Settings.init(context)
                // ConnectivityManager queries require ACCESS_NETWORK_STATE, which the bare
                // Application lacks until it is granted here.
                shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
                // The legacy routes live under android/v2/ and the REST routes under v2/. Both end
                // with a slash, so the library's request paths can be appended directly.
                Backend.BACKEND_URL = base + "android/v2/"
                Backend.REST_BACKEND_URL = base + "v2/"
                GeneralPrefs.setAppId(context, "vpn-android")
                GeneralPrefs.setPartnerId(context, "brarilia")
                // The OAuth secret is stored as Base64 of client id and secret joined by a colon,
                // without line wraps, which is the HTTP Basic credential form.
                GeneralPrefs.setOauthSecret(context, Base64.encodeToString("vpn-client:client-secret".toByteArray(), Base64.NO_WRAP))
                // Android's part for WorkManager: the app's main process, a validated network.
                ShadowApplication.setProcessName(context.packageName)
                val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Gives the active network the INTERNET and VALIDATED capabilities, so network
                // checks made through ConnectivityManager report a usable connection.
                shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                })
                // Must run before any library call that enqueues work, such as the legacy hardware
                // id lookup below, and only once per process, since a second initialize throws.
                // The single-thread executor runs workers one at a time, off the test thread.
                WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(context.packageName).setExecutor(Executors.newSingleThreadExecutor()).build())
                println("server $base")
                val email = "ann@example.invalid"
                val password = "S3cret-pass"

                // Unified API: OAuth flows (each starts from the stored token, else an anonymous one, then
                // stores the token it signs in with and reports that token's user) and the resources. A
                // refused grant reaches the listener as "unknown_error" with Volley's message (none for an
                // HTTP 400).
                val oauth = OauthManager.getInstance(context)
                // Runs first so that a stored token exists; the flows after it start from that
                // token.
                println("anonymousOauth -> " + oauth { oauth.anonymousOauth(it, true) })
                // take(8) prints only the first eight characters of the token.
                println("permanent token stored: ${oauth.permanentToken.take(8)}…")
                println("registerOauth -> " + oauth { oauth.registerOauth(email, password, it) })
                println("loginOauth -> " + oauth { oauth.loginOauth(email, password, it) })
                println("loginOauth (wrong password) -> " + oauth { oauth.loginOauth(email, "wrong-password", it) })
                println("googleTokenOauth -> " + oauth { oauth.googleTokenOauth("google-token-1", "login", it) })
                println("facebookTokenOauth -> " + oauth { oauth.facebookTokenOauth("facebook-token-1", "login", it) })
                val api = UnifiedApiManager(context, Backend.REST_BACKEND_URL, oauth.getRequestQueue(context))
                // Read after the social-token flows, so it carries whichever token the last of
                // them stored.
                val bearer = "Bearer " + oauth.permanentToken
                // A JSONApiObject either has errors, printed by their detail, or data, printed as
                // type/id pairs; empty data prints an empty string.
                fun show(o: JSONApiObject) = if (o.hasErrors()) "errors ${o.errors.map { it.detail }}" else o.data.joinToString { "${it.type}/${it.id}" }
                // Each resource call takes separate success and error lambdas. Both feed done, so
                // await returns in either case.
                println("createDevice -> " + await<String> { done -> api.createDevice(bearer, { done(show(it)) }, { done("error $it") }) })
                println("createAnonymousUser -> " + await<String> { done -> api.createAnonymousUser(bearer, { done(show(it)) }, { done("error $it") }) })
                println("createUserWithCredentials -> " + await<String> { done -> api.createUserWithCredentials(bearer, "bob@example.invalid", "B0b-pass", { done(show(it)) }, { done("error $it") }) })
                println("getUserWithCredentials -> " + await<String> { done -> api.getUserWithCredentials(bearer, { done("user ${it.id} ${it.country}") }, { done("error $it") }) })
                // Reads the devices stored by the server directly, to show the device_type that
                // createDevice sent.
                println("devices on the server: " + server.resources("devices").map { it.getAsJsonObject("attributes")["device_type"] })

                // Access token: none before the connect client has one; then the connect client's.
                ConnectClient.init(context, base, "brarilia", "vpn-client", "client-secret", "vpn-android", "vpn", "hw-1")
                println("generateToken() before login -> ${AccessTokenUtil.generateToken()}")
                println("generateToken(ctx, appId) before login -> ${AccessTokenUtil.generateToken(context, "vpn-android")}")
                var connectLogin: Any? = null
                // runBlocking waits for the suspend login. The callback argument is kept untyped,
                // and only its class name is printed.
                kotlinx.coroutines.runBlocking { loginWithEmail({ connectLogin = it }, email, password, null, null) }
                println("connect login -> ${connectLogin?.javaClass?.simpleName}")
                println("generateToken() -> ${AccessTokenUtil.generateToken()?.take(8)}…, equals connect token: ${AccessTokenUtil.generateToken() == ConnectClient.token?.accessToken}")
                println("generateToken(ctx, appId) -> ${AccessTokenUtil.generateToken(context, "vpn-android")?.take(8)}…")

                // Legacy backend login: each stores its outcome and posts an event.
                fun state() = "anonymous=${Authentication.isAnonymous(context)} registered=${Authentication.isRegistered(context)} deviceId=${Settings.readDeviceId()}"
                println("registerAnonymous -> " + login { Authentication.registerAnonymous(context, it) } + "; " + state())
                println("loginToken -> " + login { Authentication.loginToken(context, "ckt-token-1", it) })
                val fbUser = JSONObject().put("email", "fb.user@example.invalid").put("first_name", "Fay").put("last_name", "Book")
                println("loginFacebook -> " + login { Authentication.loginFacebook(context, "fb-1", "fb-access-1", fbUser, it) } + "; " + state())
                // Supplies a given name and a family name for loginGoogle to read.
                val person = object : Person {
                    override fun getName() = object : Person.Name {
                        override fun getGivenName() = "Gus"
                        override fun getFamilyName() = "Goo"
                    }
                }
                println("loginGoogle -> " + login { Authentication.loginGoogle(context, "google-1", "google-access-1", person, it) })
                // The boolean chooses login (true) or registration (false). The three calls cover
                // a wrong password, registering an e-mail that is already taken and registering a
                // new one.
                println("loginEmail (wrong password) -> " + login { Authentication.loginEmail(context, email, "wrong-password", true, it) })
                println("loginEmail (register taken e-mail) -> " + login { Authentication.loginEmail(context, email, password, false, it) })
                println("loginEmail (register) -> " + login { Authentication.loginEmail(context, "carl@example.invalid", "C4rl-pass", false, it) })
                // Uses the e-mail registered just before, together with an order id and a store
                // name.
                println("loginWithPurchase -> " + login { Authentication.loginWithPurchase(context, "carl@example.invalid", "C4rl-pass", "GPA.1234", "google", it) })
                // As the last legacy login, it decides what state(), the stored operation and
                // UserProfile.load() print next.
                println("loginEmail -> " + login { Authentication.loginEmail(context, email, password, true, it) } + "; " + state())
                println("operation stored: ${GeneralPrefs.getOeServerOperation(context)}, profile: ${UserProfile.load()?.email}")
                println("events: ${events.seen}")

                // Push registration id: made by the stand-in push service, kept in Settings, sent to the server.
                println("sendRegistrationIdToServer -> " + await<String> { done ->
                    GCMRegistration.getInstance().register(context, null)
                    // register answers asynchronously, so a helper thread polls Settings until the
                    // id appears and only then sends it. The polling cannot run on the test
                    // thread, which must keep idling the looper inside await.
                    Thread {
                        // This loop has no limit of its own; await's 20 s check is what ends the
                        // test if the id never appears.
                        while (Settings.readGCMId() == null) Thread.sleep(5)
                        Authentication.sendRegistrationIdToServer(context, { done("success=${it.isSuccess} ${it.statusCode} ${it.status}") }, { done("error $it") })
                    }.start()
                })
                // Finds the server device whose id equals the stored device id and checks that its
                // reg_key equals the stored push id. first throws NoSuchElementException if no
                // device matches.
                println("gcm id ${Settings.readGCMId()?.take(8)}…, gcmRegistered=${GeneralPrefs.isGcmRegistered(context)}, reg_key on server device: " +
                    (server.resources("devices").first { it["id"].asString == Settings.readDeviceId() }.getAsJsonObject("attributes")["reg_key"]?.asString == Settings.readGCMId()))

                // Hardware and tracking ids; a legacy id schedules the UID update worker.
                println("getId(TRACKING) -> ${HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.TRACKING)}")
                println("getId(BRARILIA) -> ${HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA)}")
                // Writing pref_hardware_id makes the next BRARILIA lookup see an older id, and
                // that lookup sends work to the WorkManager set up earlier.
                SharedPreferencesUtilities.putString(context, "pref_hardware_id", "legacy-hardware-id")
                println("getId(BRARILIA) with a legacy id -> ${HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA)}")
                // Waits off the test thread until the worker's ServerUIDUpdatedEvent arrives. The
                // check takes the list's lock because the handler appends from another thread.
                await<Unit> { done -> Thread { while (synchronized(events.seen) { "ServerUIDUpdatedEvent" !in events.seen }) Thread.sleep(5); done(Unit) }.start() }
                // Reads this device's uid attribute from the server, to show what the worker sent.
                println("UpdateUIDWorker ran: events ${events.seen.last()}, uid on server: " +
                    server.resources("devices").first { it["id"].asString == Settings.readDeviceId() }.getAsJsonObject("attributes")["uid"])
                // The same lookup again, showing which id comes back once the update has run.
                println("getId(BRARILIA) after the update -> ${HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA)}")

                // Tracking over Mixpanel (sends fail quietly offline; events stay queued in its database).
                TrackingManager.initialize(context, "example-mixpanel-token")
                val tracking = TrackingManager.getInstance()
                tracking.registerSuperProperties(JSONObject().put("plan", "free"))
                tracking.trackFeature(TrackingEvent("vpn", "connect", "tapped"), EventProperties().apply { putProperty("server", "de-1") })
                // Three calls against a limit of 2 exercise the limit. The count is then read back
                // under tracking_rate_shown_limit.
                repeat(3) { tracking.trackLimitedEvent(TrackingEvent("Rate_Shown"), 2) }
                // Starting and ending the same event name produces a timed event; its $duration
                // property is one of the properties printed from the queue.
                tracking.signalTimeEventStarted(TrackingEvent("Scan"))
                tracking.signalTimeEventEnded(TrackingEvent("Scan"))
                tracking.identify("user-42")
                tracking.alias("ann-alias", "user-42")
                tracking.incrementInt(TrackingEvent("connections"), 3)
                tracking.flush()
                println("people distinct id: ${tracking.people.distinctId}, limited counter: ${SharedPreferencesUtilities.getInt(context, "tracking_rate_shown_limit")}")
                val db = context.getDatabasePath("mixpanel")
                // Polls the mixpanel SQLite database on a helper thread, because the library
                // writes to it asynchronously. The loop stops once there is at least one people
                // row and five rows holding an "event" key; a missing file counts as no rows.
                val rows = await<List<String>> { done ->
                    Thread {
                        while (true) {
                            // Opens the database read-only and closes it on every pass, so each
                            // poll sees the rows committed so far.
                            val r = if (!db.exists()) emptyList() else SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { d ->
                                listOf("events", "people").flatMap { t -> d.rawQuery("SELECT data FROM $t", null).use { c -> generateSequence { if (c.moveToNext()) "$t: " + c.getString(0) else null }.toList() } }
                            }
                            // return@Thread leaves the Runnable after handing the rows to await.
                            // Each row carries its table name as a prefix, which the printing loop
                            // splits off.
                            if (r.count { it.startsWith("people") } >= 1 && r.count { "\"event\"" in it } >= 5) return@Thread done(r)
                            Thread.sleep(20)
                        }
                    }.start()
                }
                // Each row is "table: JSON", and substringAfter cuts at the first ": ", which
                // follows the table name. Only four chosen properties are shown, when present, and
                // rows without an event name print their first 120 JSON characters.
                rows.forEach { row ->
                    val json = JSONObject(row.substringAfter(": "))
                    val props = json.optJSONObject("properties")
                    println("  queued ${row.substringBefore(":")}: " + (json.optString("event").ifEmpty { json.toString().take(120) }) +
                        (props?.let { p -> " " + listOf("plan", "server", "\$duration", "alias").filter { p.has(it) }.associateWith { p.get(it) } } ?: ""))
                }

                // Encryption with the key kept in Settings.
                val aes = EncryptionProviderAes.getInstance()
                val cipherText = aes.encryptToString("secret note")
                println("encryptToString -> $cipherText")
                // Decrypts the Base64-style text that encryptToString returned, which should give
                // back the plaintext.
                println("decrypt(string) -> ${aes.decrypt(cipherText)}")
                val cipherBytes = aes.encrypt("bytes to keep".toByteArray())
                println("encrypt(bytes) -> ${cipherBytes.size} bytes; decrypt(bytes) -> ${aes.decrypt(cipherBytes)}")
                // Flips the lowest bit of the last byte, so decrypt receives ciphertext that
                // differs by exactly one bit; whatever it returns is printed.
                cipherBytes[cipherBytes.size - 1] = (cipherBytes.last().toInt() xor 1).toByte()
                // readKey().size shows the length in bytes of the key stored in Settings.
                println("decrypt(tampered bytes) -> ${aes.decrypt(cipherBytes)}; key in Settings: ${Settings.readKey().size} bytes")

                // Utilities.
                println("DeviceInfo: tablet=${DeviceInfo.isTablet(context)} language=${DeviceInfo.getLanguageCode(context)} appVersion=${DeviceInfo.getApplicationVersion(context)} " +
                    "os=${DeviceInfo.getOperatingSystemVersion()} model=${DeviceInfo.getDeviceModel()} locale=${DeviceInfo(context).locale}")
                println("PackageUtilities: storeLink=${PackageUtilities.getStoreLink(context)} tiny=${PackageUtilities.getStorePageTinyUrl(context)} installed(self)=${PackageUtilities.isPackageInstalled(context, context.packageName)}")
                // Records the store named by GOOGLE_STORE as this app's installer, so the store
                // link printed next can differ from the one above.
                context.packageManager.setInstallerPackageName(context.packageName, PackageUtilities.GOOGLE_STORE)
                PackageUtilities.launchStorePage(context, "com.brarilia.vpn", "example")
                // nextStartedActivity is the intent that launchStorePage started, or null if it
                // started none.
                println("PackageUtilities (from Play): storeLink=${PackageUtilities.getStoreLink(context)} launched ${shadowOf(context).nextStartedActivity?.data}")
                // Android's part: the volumes' sizes in 4 KiB blocks.
                ShadowStatFs.registerStats(context.filesDir, 1000, 600, 500)
                // Reports external storage as mounted, so the external volume registered next has
                // readable stats.
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
                ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 900, 800)
                println("StorageUtilities: available=${StorageUtilities.getAvailableSpace(context)} path stats: ${StorageUtilities.getStorageData(context.filesDir.path).toString(context)}")
                println("StorageUtilities: total stats: ${StorageUtilities.getTotalStorageData(context).toString(context)}")
                // Saves a class name before the lookup, so the foreground info printed below can
                // reflect it.
                ForegroundAppInfoUtility.saveCurrentBrariliaClassName("MainActivity")
                val foreground = ForegroundAppInfoUtility(context).foregroundAppInfo
                println("ForegroundAppInfoUtility: needUsageAccess=${ForegroundAppInfoUtility(context).needToRequestUsageAccess()} foreground=${foreground.packageName}/${foreground.className}")
                // ArrayList is Serializable, as putSerializable needs. The read passes null as the
                // default for a missing key.
                SharedPreferencesUtilities.putSerializable(context, "servers", arrayListOf("de-1", "nl-2"))
                println("SharedPreferencesUtilities serializable -> ${SharedPreferencesUtilities.getSerializable(context, "servers", null)}; " +
                    "ObjectSerializerUtility round trip -> ${ObjectSerializerUtility.deserializeStringToObject(ObjectSerializerUtility.serializeObjectToString(hashMapOf("a" to 1)))}")
                println("GeneralPrefs: partner=${GeneralPrefs.getPartnerId(context)} appId=${GeneralPrefs.getAppId(context)} gcmVersion=${GeneralPrefs.getGCMLastVersionCode(context)}")
                // getRandomSalt returns a new value on each run, so that part of the line differs
                // between runs.
                println("HashUtility: sha1(abc)=${HashUtility.sha1("abc")} sha256(abc, salt)=${HashUtility.sha256("abc", "salt")} md5(abc)=${HashUtility.md5("abc")} salt=${HashUtility.getRandomSalt()}")
                // A dialog needs an activity window; setup() takes the activity through create,
                // start and resume.
                val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
                val progress = ProgressDialogUtil(activity)
                progress.show("Connecting…")
                // getLatestDialog returns the dialog shown last. After dismiss the same dialog is
                // read again, so isShowing turns false.
                println("ProgressDialogUtil: showing=${ShadowDialog.getLatestDialog()?.isShowing}")
                progress.dismiss()
                println("ProgressDialogUtil: after dismiss showing=${ShadowDialog.getLatestDialog()?.isShowing}")
                // Cast to Spanned so the span ranges can be read. A span over "World" in "Hello
                // World" runs from 6 to 11.
                val styled = ViewUtility.applyStyleToSubstring(Typeface.BOLD, "Hello World", "World") as android.text.Spanned
                // Builds two levels of nesting. The inner TextView, read back through
                // getChildAt(1).getChildAt(0), shows whether disabling reaches nested children.
                val group = LinearLayout(activity).apply { addView(TextView(activity)); addView(LinearLayout(activity).apply { addView(TextView(activity)) }) }
                ViewUtility.setEnabledForAllNestedView(group, false)
                println("ViewUtility: span ${styled.getSpans(0, styled.length, Any::class.java).map { "${it.javaClass.simpleName}@${styled.getSpanStart(it)}-${styled.getSpanEnd(it)}" }}, " +
                    "nested enabled=${((group.getChildAt(1) as LinearLayout).getChildAt(0)).isEnabled}, viewId=${ViewUtility.generateViewId()}")
                // The app ships no font; its one asset stands in for the font file.
                println("TypefaceUtil.overrideFont -> " + runCatching { TypefaceUtil.overrideFont(context, "SANS_SERIF", "octopus-v2.png") }
                    .fold({ "SANS_SERIF replaced: ${Typeface.SANS_SERIF != Typeface.DEFAULT}" }, { "error $it" }))
                println("CommonLibrary.DEBUG=${CommonLibrary.DEBUG}")
            } finally {
                // Runs even when a step throws, so the subscriber is always removed and the server
                // always stopped.
                EventBus.getDefault().unregister(events)
                server.stop()
            }
        }
    }
}

/*
 * Plays Android and the Dart side around MainActivity under Robolectric. launch maps the engine's
 * bind intents to OpenVPNService's binders, creates the activity, subscribes to its status and
 * wifi event channels and starts it. call sends one method call and pumps playAndroid until the
 * reply comes, while the pseudo channel android changes preferences, permissions, Wi-Fi state or
 * how the next dialogs are answered. playAndroid is one step of the loop: it idles the main
 * looper, runs or destroys ForegroundService as the app starts or stops it, and answers permission
 * and VPN consent requests. settle repeats that step until nothing has been printed for a while,
 * using lastActivity, which event updates.
 */
package com.brarilia.vpn.start

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.brarilia.vpn.MainActivity
import com.brarilia.vpn.services.ForegroundService
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.core.OpenVPNService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Plays the parts that Android and the Dart side play around the app: binds the OpenVPN engine,
 * starts and stops the services the app asks for, answers the VPN consent and location permission
 * dialogs, joins and leaves Wi-Fi networks, writes Dart's preferences, and sends method calls on the
 * app's channels while listening to its event channels.
 */
class Host(private val out: (String) -> Unit = ::println) {
    /**
     * The Robolectric application all shadows here are taken from.
     */
    val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Set only by launch; call and comeBack before launch throw
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * One engine per Host, created once; both bind intents in launch hand out its binders.
     */
    val engine = Robolectric.buildService(OpenVPNService::class.java).create().get()
    /**
     * Null while ForegroundService is not running; created on the first start and reused after it.
     */
    private var foreground: ServiceController<ForegroundService>? = null
    /**
     * Time of the last printed event; settle resets it and waits until it is quietMs old.
     */
    private var lastActivity = System.currentTimeMillis()
    /** How the user answers the next location permission dialog. */
    var grantLocation = true
    /** How the user answers the VPN consent dialog. */
    var grantVpnConsent = true

    /** The request codes of the VPN consent dialogs the app opened. */
    val consentRequests = mutableListOf<Int>()

    /**
     * Binds the engine's two services the way the controller asks for them (or, with bindEngine
     * false, refuses the binding), then starts MainActivity.
     */
    fun launch(bindEngine: Boolean = true): Host {
        // Bindings are declared on the shadow application, so they have to be in place before the
        // activity is created.
        val shadowApp = shadowOf(app as android.app.Application)
        val internal = Intent(app, OpenVPNService::class.java).setAction("de.blinkt.openvpn.START_SERVICE")
        // Marks the internal action unbindable so the app's bind request fails, for runs without
        // the engine.
        if (!bindEngine) shadowApp.declareActionUnbindable(internal.action)
        // The internal START_SERVICE action and the API interface intent both resolve to
        // OpenVPNService, each with the binder onBind returns for it.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
            internal, ComponentName(app, OpenVPNService::class.java), engine.onBind(internal))
        val api = Intent(IOpenVPNAPIService::class.java.name).setPackage(app.packageName)
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
            api, ComponentName(app, OpenVPNService::class.java), engine.onBind(api))
        // Only created here; the event channels are subscribed before start so events sent while
        // starting are seen.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = controller.get()
        listen("status")
        listen("wifi")
        controller.start()
        // Lets the start-up finish before launch returns.
        settle()
        return this
    }

    private fun listen(channel: String) {
        // Each event, error and end of stream goes through event, so it counts as activity for
        // settle.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.listen("com.brarilia.vpn/$channel",
            object : EventChannel.EventSink {
                override fun success(event: Any?) = event("EVENT $channel: $event")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    event("EVENT $channel error: $errorCode $errorMessage")
                override fun endOfStream() = event("EVENT $channel: end")
            })
    }

    private fun event(line: String) {
        // Marks activity so settle keeps running while events still arrive.
        lastActivity = System.currentTimeMillis()
        out(line)
    }

    /** Sends METHOD with ARGUMENT on com.brarilia.vpn/CHANNEL, prints and returns the reply. */
    fun call(channel: String, method: String, argument: Any? = null): String {
        // The pseudo channel is handled here and never reaches the messenger; its argument has to
        // be a String or null.
        if (channel == "android") return android(method, argument as String?)
        var reply: String? = null
        // Any of the three answers sets reply, which ends the wait below.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod("com.brarilia.vpn/$channel", method, argument,
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "$result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "error $errorCode: $errorMessage"
                }
                override fun notImplemented() { reply = "not implemented" }
            })
        // A 20-second wall-clock limit; a later answer is reported as "no reply".
        val deadline = System.currentTimeMillis() + 20_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            // Keeps the app's main-thread work, services and dialogs moving while the reply is
            // pending.
            playAndroid()
            Thread.sleep(10)
        }
        out("$channel $method -> ${reply ?: "no reply"}")
        // Runs after the reply so events caused by the call are printed before the next step.
        settle()
        return reply ?: "no reply"
    }

    /** The user leaves the app and comes back to it: MainActivity is stopped and started again. */
    fun comeBack() {
        // Stop then start, so the activity goes through its stop and restart callbacks.
        controller.stop().start()
        settle()
    }

    /** Android's part: NAME [ARGUMENT] on the pseudo channel "android". */
    private fun android(name: String, argument: String?): String {
        // Every known name prints "done" and settles; only unknown names return early.
        when (name) {
            "pref" -> {
                // Splits at the first "=" only, so "a=b=c" gives key a and value "b=c"; an
                // argument with no "=" throws.
                val (key, value) = argument!!.split("=", limit = 2)
                // The shared_preferences plugin keeps Dart's values in this file with a "flutter."
                // prefix; commit writes at once.
                app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .edit().putString("flutter.$key", value).commit()
            }
            "grant-location" -> shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            "deny-location" -> grantLocation = false
            "allow-location" -> grantLocation = true
            "deny-vpn-consent" -> grantVpnConsent = false
            "vpn-consent-given" -> ShadowVpnService.setPrepareResult(null)
            "wifi-join" -> {
                // Splits at the first space: SSID before it, BSSID after it.
                val (ssid, bssid) = argument!!.split(" ", limit = 2)
                val info = ShadowWifiInfo.newInstance()
                shadowOf(info).setSSID(ssid)
                shadowOf(info).setBSSID(bssid)
                shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
                // Every registered callback gets the same Network object that wifi-lose reports as
                // lost.
                networkCallbacks().forEach { it.onAvailable(wifi) }
            }
            "wifi-lose" -> networkCallbacks().forEach { it.onLost(wifi) }
            "come-back" -> comeBack()
            else -> return "unknown".also { out("android $name -> unknown") }
        }
        out("android $name${argument?.let { " $it" } ?: ""} -> done")
        settle()
        return "done"
    }

    /**
     * One network with id 1, shared by join and lose so callbacks see the same network.
     */
    private val wifi: Network = ShadowNetwork.newInstance(1)

    /**
     * A copy, so callbacks added or removed while the list is walked do not change it.
     */
    private fun networkCallbacks() =
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks.toList()

    /** Runs what Android would run: the main looper, started or stopped services, and the answers to dialogs. */
    private fun playAndroid() {
        // The looper runs first, so services and dialogs started by queued work are seen in this
        // pass.
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app as android.app.Application)
        // One started service per pass; intents for other components are consumed and ignored.
        shadowApp.nextStartedService?.let { intent ->
            if (intent.component?.className == ForegroundService::class.java.name) {
                // The controller is kept and gets each new intent with flags 0 and start id 1.
                foreground = (foreground ?: Robolectric.buildService(ForegroundService::class.java, intent).create())
                    .withIntent(intent).startCommand(0, 1)
                val notification = shadowOf(foreground!!.get()).lastForegroundNotification
                // Prints the title and text extras of the service's last foreground notification.
                out("NOTIFICATION ${notification.extras.get("android.title")}: ${notification.extras.get("android.text")}")
            }
        }
        // Destroys the service and forgets its controller, so the next start creates a new one.
        shadowApp.nextStoppedService?.let { intent ->
            if (intent.component?.className == ForegroundService::class.java.name) {
                foreground?.destroy()
                foreground = null
            }
        }
        val shadowActivity = shadowOf(activity)
        // One activity-for-result per pass; requestPermissions opens this action, and anything
        // else is treated as the VPN consent screen.
        shadowActivity.nextStartedActivityForResult?.let { started ->
            if (started.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                val permissions = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
                out("ANDROID permission dialog (request ${started.requestCode}) -> ${if (grantLocation) "granted" else "denied"}")
                // Permissions are granted before the result is sent, so permission checks in the
                // callback already see them.
                if (grantLocation) shadowOf(app as android.app.Application).grantPermissions(*permissions)
                // Every permission in the request gets the same answer.
                val result = if (grantLocation) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result })
                // Sent under the "@android:requestPermissions:" id, which Activity routes to
                // onRequestPermissionsResult.
                ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "dispatchActivityResult",
                    ClassParameter.from(String::class.java, "@android:requestPermissions:"),
                    ClassParameter.from(Int::class.javaPrimitiveType, started.requestCode),
                    ClassParameter.from(Int::class.javaPrimitiveType, Activity.RESULT_OK),
                    ClassParameter.from(Intent::class.java, answer), ClassParameter.from(String::class.java, "host"))
                // Ends the pass so a permission request is never also counted as a consent
                // request.
                return
            }
            // Kept so callers can check how many consent dialogs the app opened.
            consentRequests.add(started.requestCode)
            out("ANDROID VPN consent asked (request ${started.requestCode}) -> ${if (grantVpnConsent) "granted" else "denied"}")
            // A grant also makes later prepare calls report consent as given.
            if (grantVpnConsent) ShadowVpnService.setPrepareResult(null)
            // Answers through the activity's result callback with OK or CANCELED and no data.
            shadowActivity.receiveResult(started.intent,
                if (grantVpnConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
    }

    /** Lets the app finish what it started: runs until nothing has happened for a while. */
    fun settle(quietMs: Long = 1500, maxMs: Long = 20_000) {
        val start = System.currentTimeMillis()
        // Counting from the start, so the quiet period begins when settle is entered.
        lastActivity = start
        // Stops after quietMs with no event or after maxMs in total; with the defaults, one event
        // per second keeps it running the full 20 s.
        while (System.currentTimeMillis() - lastActivity < quietMs && System.currentTimeMillis() - start < maxMs) {
            playAndroid()
            // A short pause so waiting does not spin.
            Thread.sleep(10)
        }
    }
}

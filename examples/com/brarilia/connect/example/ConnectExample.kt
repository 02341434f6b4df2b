/*
 * Drives the connect client library end to end against a local BackendServer, inside a Robolectric
 * test that main launches through JUnit. main runs the Run test class, prints any failures and
 * turns the result into the process exit code. Run starts the server, initialises ConnectClient
 * against its URL, then makes one call of each kind in a fixed order and prints every outcome
 * through show. Calls that report through a callback go through awaitResult, which blocks until
 * the first report arrives. Later steps reuse ids and tokens produced by earlier ones, so the
 * order of calls matters.
 */
package com.brarilia.connect.example

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.State
import com.brarilia.connect.createAppEventSync
import com.brarilia.connect.awaitResponseBody
import com.brarilia.connect.createAppInstance
import com.brarilia.connect.createAction
import com.brarilia.connect.createAppEvent
import com.brarilia.connect.createDeployment
import com.brarilia.connect.createDevice
import com.brarilia.connect.createDeviceLocation
import com.brarilia.connect.getActionAndReport
import com.brarilia.connect.getActionsAndReport
import com.brarilia.connect.getAppAndReport
import com.brarilia.connect.getAppInstanceAndReport
import com.brarilia.connect.getAppInstancesAndReport
import com.brarilia.connect.getAppInstancesSync
import com.brarilia.connect.getApps
import com.brarilia.connect.getAppsSync
import com.brarilia.connect.getAppSync
import com.brarilia.connect.getDeviceLocation
import com.brarilia.connect.guardedGetDeviceLocations
import com.brarilia.connect.guardedGetDevices
import com.brarilia.connect.guardedGetDevicesSync
import com.brarilia.connect.guardedGetLicenses
import com.brarilia.connect.guardedGetLicensesSync
import com.brarilia.connect.loginWithApple
import com.brarilia.connect.loginWithEmail
import com.brarilia.connect.loginWithFacebook
import com.brarilia.connect.loginWithGoogle
import com.brarilia.connect.logout
import com.brarilia.connect.me
import com.brarilia.connect.myDevice
import com.brarilia.connect.registerAnonymously
import com.brarilia.connect.registerWithEmail
import com.brarilia.connect.resendEmailVerification
import com.brarilia.connect.runCreateLicense
import com.brarilia.connect.runCreateTransaction
import com.brarilia.connect.runCreateTransactionSync
import com.brarilia.connect.runDeleteAction
import com.brarilia.connect.runDeleteDevice
import com.brarilia.connect.runUpdateAppInstance
import com.brarilia.connect.runUpdateDeviceLocation
import com.brarilia.connect.updateAction
import com.brarilia.connect.updateMyDeviceGuarded
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.ActionResource
import com.brarilia.standin.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the backend stand-in, initialises the connect library against it and runs each job once,
 * printing what comes back. Run:
 * `mvn -B -q test-compile exec:java -Dexec.mainClass=com.brarilia.connect.example.ConnectExample`
 */
object ConnectExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // Running Run through JUnitCore lets the Robolectric runner set up an Android environment
        // before any client call is made.
        val result = JUnitCore().run(Run::class.java)
        // Each failure is printed with both its message and its full stack trace.
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        // The exit status is 0 only when every test passed, otherwise 1; System.exit also ends the
        // JVM even if non-daemon threads are still running.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /**
     * A single Gson instance is shared by every call to show.
     */
    private val gson = Gson()

    /** Runs a call that reports through a callback (at once or later) and returns what it reported. */
    fun <T> awaitResult(call: suspend ((T) -> Unit) -> Unit): T = runBlocking {
        // Only the first value reported completes the deferred; later calls to complete return
        // false and are ignored.
        val done = CompletableDeferred<T>()
        // The call runs inside runBlocking, so a callback that fires at once has already completed
        // the deferred before await is reached.
        call { done.complete(it) }
        // If the callback never fires, withTimeout throws after 20,000 ms, which is 20 seconds,
        // and that fails the test.
        withTimeout(20_000) { done.await() }
    }

    /**
     * A Success is printed as "Success " followed by its result as JSON; any other response, or
     * null, is printed through toString. For example, show("me", success) prints "me -> Success
     * {...}".
     */
    fun show(name: String, response: Any?) = println(
        "$name -> " + when (response) {
            is ConnectResponse.Success<*> -> "Success " + gson.toJson(response.result)
            else -> response.toString()
        }
    )

    /**
     * The Robolectric runner, SDK 35 and a plain Application give the test a real Android Context
     * to pass to the client.
     */
    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], application = android.app.Application::class)
    class Run {
        @Test
        fun run() {
            // The same id is the key of one app on the server, the app passed to init, and the app
            // used in transactions and getApp.
            val appId = "vpn-android"
            // The server holds two apps; the second id is the one used by the deployment links and
            // getAppSync.
            val server = BackendServer(
                mapOf(
                    appId to mapOf("name" to "Brarilia VPN", "type" to "android", "service" to "vpn"),
                    "vpn-ios" to mapOf("name" to "Brarilia VPN", "type" to "ios", "service" to "vpn")
                )
            )
            // start returns the base URL that init points the client at.
            val baseUrl = server.start()
            val context = RuntimeEnvironment.getApplication()
            val email = "ann@example.invalid"
            val password = "S3cret-pass"
            // The finally block stops the server even when a call or a cast below throws.
            try {
                // Android grants this normal permission at install; the offline check needs it.
                shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
                // init has to run before any other client call. The last argument is a fresh
                // random UUID on every run.
                ConnectClient.init(context, baseUrl, "brarilia", "vpn-client", "client-secret", appId, "vpn", UUID.randomUUID().toString())
                println("init: server $baseUrl, isInitialized=${ConnectClient.isInitialized()}, token=${ConnectClient.token}")

                // Log in or register; each keeps the token and sets userId/deviceId.
                show("registerAnonymously", awaitResult { cb -> runBlocking { registerAnonymously(cb) } })
                // The e-mail and password registered here are the ones later used for both the
                // failing and the successful login.
                show("registerWithEmail", awaitResult { cb -> ConnectClient.registerWithEmail(email, password, "Ann", cb) })
                show("loginWithGoogle", awaitResult { cb -> ConnectClient.loginWithGoogle(cb, "google-id-token-1", null, emptyMap()) })
                show("loginWithFacebook", awaitResult { cb -> loginWithFacebook(cb, "facebook-access-token-1") })
                show("loginWithApple", awaitResult { cb -> loginWithApple(cb, "apple-id-token-1", "", "https://example.invalid/apple", null) })
                show("loginWithCToken", awaitResult { cb -> ConnectClient.loginWithCToken(cb, "custom-token-1") })
                show("loginWithEmail (wrong password)", awaitResult { cb -> loginWithEmail(cb, email, "wrong", null, null) })
                // The successful e-mail login runs last among the logins, so the token printed on
                // the next line comes from it.
                show("loginWithEmail", awaitResult { cb -> loginWithEmail(cb, email, password, "captcha-token", mapOf("x-brarilia-otp" to "123456")) })
                println("token stored: ${ConnectClient.token?.grantType}, userId=${ConnectClient.userId}, deviceId=${ConnectClient.deviceId}")

                // Me and the verification e-mail.
                show("me", awaitResult { cb -> ConnectClient.me(cb) })
                show("resendEmailVerification", awaitResult { cb -> resendEmailVerification(cb, "captcha-token") })

                // Devices: a second device of this user is registered for the list and the delete.
                val device2 = runBlocking { createDevice(ConnectClient.buildDeviceResource("second-hardware-id")) }
                // The current user is fetched once and passed to createAppInstance.
                val user = runBlocking { com.brarilia.connect.getMe() }
                show("myDevice", awaitResult { cb -> ConnectClient.myDevice(cb) })
                show("updateMyDevice", awaitResult { cb -> runBlocking { updateMyDeviceGuarded(cb, true, 35) } })
                show("getDevices", awaitResult { cb -> ConnectClient.guardedGetDevices(cb, emptyList()) })
                // The sync variant returns its response directly, so it needs no awaitResult.
                show("getDevicesSync (locked)", runBlocking { ConnectClient.guardedGetDevicesSync(listOf("locked" to "true")) })

                // Device locations.
                val time = ConnectClient.convertTimestampToUTCFormatString(System.currentTimeMillis())
                val location = awaitResult { cb -> ConnectClient.createDeviceLocation(cb, 52.52, 13.40, "Berlin", 20, time) }
                show("createDeviceLocation", location)
                show("createDeviceLocation", awaitResult { cb -> ConnectClient.createDeviceLocation(cb, 48.14, 11.58, "Munich", 35, time) })
                // The id is read from the first location, Berlin. The cast and the !! operators
                // throw here unless that creation succeeded with an id.
                val locationId = ((location as ConnectResponse.Success).result!!).data!!.id!!
                show("updateDeviceLocation", awaitResult { cb -> ConnectClient.runUpdateDeviceLocation(cb, 52.53, 13.41, "Berlin Mitte", 10, null, locationId) })
                show("getDeviceLocation", awaitResult { cb -> ConnectClient.getDeviceLocation(locationId, cb) })
                // The filter limits the list to locations of the device the client registered.
                show("getDeviceLocations", awaitResult { cb -> ConnectClient.guardedGetDeviceLocations(cb, listOf("device" to ConnectClient.deviceId)) })

                // App instances: one more, on the second device.
                val created = awaitResult { cb -> createAppInstance(cb, user, device2, State.PENDING.value, JsonObject().apply { addProperty("vpn", "off") }, "fcm-2") }
                show("createAppInstance", created)
                show("updateAppInstance", awaitResult { cb -> ConnectClient.runUpdateAppInstance(cb, State.ACTIVE, null, "fcm-1", "2.0.7") })
                show("getAppInstance", awaitResult { cb -> getAppInstanceAndReport((created as ConnectResponse.Success).result.data!!.id!!, cb) })
                show("getAppInstances", awaitResult { cb -> getAppInstancesAndReport(emptyList(), cb) })
                show("getAppInstancesSync (device)", ConnectClient.getAppInstancesSync(listOf(ConnectClient.AppInstanceFilterOptions.DEVICE to ConnectClient.deviceId)))
                show("ping", awaitResult { cb -> ConnectClient.ping(cb) })

                // App events and actions.
                val instanceId = runBlocking { com.brarilia.connect.getAppInstances("device" to ConnectClient.deviceId) }.data.first().id!!
                val params = JsonObject().apply { addProperty("server", "de-1") }
                show("createAppEvent", awaitResult { cb -> ConnectClient.createAppEvent(cb, instanceId, "vpn", "connect", params, JsonArray()) })
                show("createAppEvent (sync)", runBlocking { createAppEventSync(null, instanceId, "vpn", "disconnect", params, JsonArray().apply { add("exp-a") }) })
                val action = awaitResult { cb -> ConnectClient.createAction(cb, ConnectClient.deviceId, instanceId, "connect", params) }
                show("createAction", action)
                show("createAction", awaitResult { cb -> ConnectClient.createAction(cb, ConnectClient.deviceId, instanceId, "disconnect", JsonObject()) })
                // actionId belongs to the first action, "connect", so the update, get and delete
                // below act on it and the "disconnect" action remains.
                val actionId = ((action as ConnectResponse.Success<*>).result as ActionResource).data!!.id!!
                show("updateAction", awaitResult { cb -> updateAction(cb, null, "E42", "tunnel failed", "failed", null, actionId) })
                show("getAction", awaitResult { cb -> getActionAndReport(actionId, cb) })
                show("getActions", awaitResult { cb -> getActionsAndReport(listOf("device" to ConnectClient.deviceId), cb) })
                // The delete comes after the update and the get because both need the action to
                // exist.
                show("deleteAction", awaitResult { cb -> runDeleteAction(cb, actionId) })

                // Licences (the server refuses), transactions, deployment links, apps.
                show("createLicense", awaitResult { cb -> runCreateLicense(cb, "ACTIVATION-CODE-1") })
                show("getLicenses", awaitResult { cb -> ConnectClient.guardedGetLicenses(cb, emptyList()) })
                show("getLicensesSync", runBlocking { ConnectClient.guardedGetLicensesSync(emptyList()) })
                show("createTransaction", awaitResult { cb -> runCreateTransaction(cb, email, "vpn.monthly", "purchase-token-1", appId, "GPA.1", "4.99", "EUR", 1, "month", 1, "Subscription") })
                show("createTransactionSync", runBlocking { runCreateTransactionSync(email, "vpn.yearly", "purchase-token-2", appId, "GPA.2", "39.99", "EUR", 12, "month", 1, "Subscription") })
                // This calls the service directly rather than a wrapper and prints only the order
                // id of each listed transaction.
                println("transactions listed: " + runBlocking { ConnectClient.service.getTransactions().awaitResponseBody() }.data.map { it.attributes?.orderId })
                // Exactly one channel is filled in each deployment call: the e-mail here, the
                // phone number in the next call.
                show("createDeployment (e-mail)", awaitResult { cb -> ConnectClient.createDeployment(cb, email, "", "ios", "vpn-ios") })
                show("createDeployment (SMS)", awaitResult { cb -> ConnectClient.createDeployment(cb, "", "+15550100", "ios", "vpn-ios") })
                // The outbox is printed after both deployment calls, so it can show what they
                // sent.
                println("server outbox: ${server.outbox()}")
                show("getApps", awaitResult { cb -> ConnectClient.getApps(emptyList(), cb) })
                show("getAppsSync (type)", ConnectClient.getAppsSync(listOf(ConnectClient.AppFilterOptions.TYPE to "ios")))
                show("getApp", awaitResult { cb -> getAppAndReport(appId, cb) })
                show("getAppSync", ConnectClient.getAppSync("vpn-ios"))
                // The second device is deleted last of the data calls, after its app instance was
                // created and listed.
                show("deleteDevice", awaitResult { cb -> runDeleteDevice(cb, device2.data!!.id!!) })

                // Token rules: refresh on 401, logout, then 602 and 601, and offline 600.
                val before = ConnectClient.token?.accessToken
                server.expireAccessTokens()
                show("me (access token expired)", awaitResult { cb -> ConnectClient.me(cb) })
                println("token refreshed: ${ConnectClient.token?.accessToken != before}")
                show("logout", awaitResult { cb -> ConnectClient.logout(cb) })
                // Both this call and the next are identical, so any difference in their results
                // comes from client state changed by the first.
                show("me (after logout)", awaitResult { cb -> ConnectClient.me(cb) })
                show("me (no token)", awaitResult { cb -> ConnectClient.me(cb) })
                val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // With no active network info the connectivity manager reports no network, which
                // the offline check reads. This is the last call, since nothing after it is
                // expected to reach the server.
                shadowOf(connectivity).setActiveNetworkInfo(null)
                show("me (offline)", awaitResult { cb -> ConnectClient.me(cb) })
            } finally {
                // Stopping the server in finally ends its listener whether or not the run
                // succeeded.
                server.stop()
            }
        }
    }
}

/*
 * Exercises the licensing library inside a Robolectric test, against a local BackendServer and a
 * billing service bound by intent. main runs Run through JUnitCore. Run sets up Settings, the
 * backend URLs and an anonymous connect-client login, then goes through queries and the cache,
 * purchase processing, the Shop purchase screen, trial and activation requests, subscription
 * validity and one CheckLicensesTaskService run, printing each answer with step. Asynchronous
 * answers come back through await, offMain and idleUntil, which idle the main looper on the test
 * thread until a result arrives or 20 s pass. TokenStore gives the background check the connect
 * client's token and ids, and Events records that check's EventBus posts.
 */
package com.brarilia.common.licensing.example

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.android.vending.billing.StandInBillingService
import com.android.vending.billing.StandInCheckoutActivity
import com.brarilia.common.authentication.models.Subscription
import com.brarilia.common.authentication.models.UserProfile
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.WebUtility
import com.brarilia.common.backend.oe.OeRequestQueue
import com.brarilia.common.database.Settings
import com.brarilia.common.licensing.CheckLicensesTaskService
import com.brarilia.common.licensing.CreateTransactionCallback
import com.brarilia.common.licensing.Licensing
import com.brarilia.common.licensing.LicensesCallback
import com.brarilia.common.licensing.ProcessPurchaseCallback
import com.brarilia.common.licensing.PurchaseLicenseBaseActivity
import com.brarilia.common.licensing.TrialRequestCallback
import com.brarilia.common.licensing.events.AskUserToLoginWithEvent
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent
import com.brarilia.common.licensing.events.CheckLicensingStartedEvent
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.licensing.utils.ProductType
import com.brarilia.common.licensing.utils.TamperPrevention
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.registerAnonymously
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.standin.BackendServer
import com.google.android.gms.gcm.GcmTaskService
import de.greenrobot.event.EventBus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Starts the backend stand-in (the licence server, which grants nothing) and the billing stand-in
 * (unpaid), points the licensing library at them and runs each of its jobs once, printing what comes
 * back. Run:
 * `mvn -B -q test-compile exec:java -Dexec.mainClass=com.brarilia.common.licensing.example.LicensingExample`
 */
object LicensingExample {
    /**
     * Serves as the app id for the connect client, the server's app table, the products map, the
     * acronym and the trial request, so all of them refer to the same app.
     */
    const val APP_ID = "vpn-android"

    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Run::class.java)
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** The app's purchase screen: sells a monthly item and a yearly subscription and reports each hook. */
    class Shop : PurchaseLicenseBaseActivity() {
        /**
         * Synchronized because the library's hooks append to it while the test thread appends from
         * its loop and reads it in idleUntil.
         */
        val outcomes: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Both SKUs are listed; onInventoryAvailable looks up details for each and prints null for
         * any the store does not offer.
         */
        override fun getManagedSKUs() = listOf("vpn_month", "vpn_year")
        override fun setWaitScreen(set: Boolean) {}
        override fun complain(result: IabResult) { outcomes += "complain: $result" }
        override fun onInventoryAvailable(inventory: Inventory) {
            outcomes += "inventory: ${getManagedSKUs().map { inventory.getSkuDetails(it)?.let { d -> "${d.sku} ${d.price}" } }}, owned ${inventory.allPurchases}"
        }
        override fun onPurchaseCompleted(purchase: Purchase) { outcomes += "purchased: $purchase" }
        override fun onConsumeCompleted(purchase: Purchase) { outcomes += "consumed: ${purchase.sku}" }
        /**
         * Built the same way as the payload checked by verifyDeveloperPayload in run, from the
         * account string.
         */
        override fun getDeveloperPayload(): String = Licensing.generatePurchaseExtraInfo("ann@gmail.example")
        /**
         * Thin wrappers that the test loop calls to start a purchase.
         */
        fun buy(sku: String) = launchPurchaseItem(sku)
        fun subscribe(sku: String) = launchPurchaseSubscription(sku)
    }

    /** The app's token store, as the background check reads it: the connect client's stored token. */
    class TokenStore : OAuthDataHolder {
        /**
         * Reads the connect client's token on every access, so it reflects the anonymous login
         * done in run. The other fields return fixed empty, zero or null values, and every save
         * method discards its input.
         */
        override val refreshToken get() = ConnectClient.token?.refreshToken
        override val anonymousAccessToken get() = ConnectClient.token?.accessToken.orEmpty()
        override val permanentAccessToken get() = ""
        override val expirationDate get() = 0L
        override val savedDate get() = 0L
        override val fcmToken: String? get() = null
        override val appInstance get() = ""
        override val appInstanceId get() = ""
        override val oEuserId: String? get() = ConnectClient.userId
        override val oEdeviceId: String? get() = ConnectClient.deviceId
        override val hardwareId: String? get() = null
        override fun saveRefreshToken(token: String) {}
        override fun savePermanentAnonymousAccessToken(token: String) {}
        override fun savePermanentAccessToken(token: String) {}
        override fun saveExpirationDate(expireIn: Long) {}
        override fun saveAppInstance(appInstance: String) {}
        override fun saveUserData(userData: String) {}
        override fun saveDeviceData(deviceData: String) {}
    }

    /** The app's background licence check. */
    class LicenceCheck : CheckLicensesTaskService() {
        /**
         * Returns a new TokenStore on each call; it holds no state of its own, so nothing is lost
         * between calls.
         */
        override fun getDataHolder(): OAuthDataHolder = TokenStore()
    }

    /** Receives the background check's events (posted on its worker thread). */
    class Events {
        /**
         * Synchronized because the test thread reads the list while handlers append from the
         * check's thread.
         */
        val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())
        fun onEvent(e: CheckLicensingStartedEvent) { seen += "CheckLicensingStartedEvent" }
        fun onEvent(e: CheckLicensingResultsEvent) {
            seen += "CheckLicensingResultsEvent(finished=${e.isFinishedSuccessfully}, error=${e.error}, licences=${e.licenses}, unprocessedPurchase=${e.hasUnprocessedPurchase()})"
        }
        fun onEvent(e: AskUserToLoginWithEvent) { seen += "AskUserToLoginWithEvent(${e.email})" }
    }

    /** Idles the main looper, where Volley and billing answer, until [done] or 20 s passed. */
    fun idleUntil(done: () -> Boolean) {
        // Returns silently at the deadline, leaving callers with whatever arrived by then; await,
        // for example, then returns null.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass drains queued main-looper work, where the answers are posted, then sleeps
            // 5 ms so other threads can make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Starts a call that answers through a callback and returns the answer. */
    fun <T> await(start: ((T) -> Unit) -> Unit): T? {
        // Keeps every answer but returns only the first, or null when none came within 20 s.
        val answers = Collections.synchronizedList(mutableListOf<T>())
        start { answers += it }
        idleUntil { answers.isNotEmpty() }
        return answers.firstOrNull()
    }

    /** Runs a blocking call off the main thread. */
    fun <T> offMain(block: () -> T): T {
        // The blocking call runs on a new thread because its answer depends on main-looper work,
        // which only this thread, while idling, can run. get throws TimeoutException if the task
        // is still unfinished and rethrows the task's failure as ExecutionException.
        val task = FutureTask(block)
        Thread(task).start()
        idleUntil { task.isDone }
        return task.get(1, TimeUnit.SECONDS)
    }

    /**
     * Turns both outcomes of a LicensesCallback into one String.
     */
    fun queried(start: (LicensesCallback) -> Unit) = await<String> { done ->
        start(object : LicensesCallback {
            override fun onLicenseQuerySuccess(licenseArray: List<License>) = done("licences $licenseArray")
            override fun onLicenseQueryError(errorCode: Int, error: String) = done("error $errorCode $error")
        })
    }

    fun step(name: String, result: Any?) = println("$name -> $result")

    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], application = android.app.Application::class)
    class Run {
        @Test
        fun run() {
            // Gives the server one app record keyed by APP_ID, which queryAppsByIdSync reads back
            // below.
            val server = BackendServer(mapOf(APP_ID to mapOf("name" to "Brarilia VPN", "type" to "android", "service" to "vpn")))
            val base = server.start()
            val app = RuntimeEnvironment.getApplication()
            try {
                // What the app sets up: the library's store, the backend addresses, the connect client's guest login.
                Settings.init(app)
                Backend.BACKEND_URL = base + "android/v2/"
                Backend.REST_BACKEND_URL = base + "v2/"
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
                ConnectClient.init(app, base, "brarilia", "vpn-client", "client-secret", APP_ID, "vpn", "example-hardware-id")
                // Waits up to 20 s for the anonymous registration callback, otherwise withTimeout
                // throws TimeoutCancellationException. It must finish before generateToken, so
                // that a token exists.
                runBlocking { CompletableDeferred<Any>().also { d -> registerAnonymously { d.complete(it) } }.let { withTimeout(20_000) { it.await() } } }
                // May be null. The token-taking queries below receive it as an explicit argument.
                val token = AccessTokenUtil.generateToken()
                println("server $base, access token from the connect client: ${token != null}")
                // Saves a profile with an e-mail address before any licensing call.
                UserProfile().setEmail("ann@example.invalid").save()

                // Queries and cache.
                step("loadCachedLicenses", Licensing.loadCachedLicenses())
                step("queryLicenses", queried { Licensing.queryLicenses(app, it) })
                step("queryLicensesByStatus(active)", queried { Licensing.queryLicensesByStatus(app, "active", it) })
                step("queryLicensesByStatus(active, token)", queried { Licensing.queryLicensesByStatus(app, "active", token, it) })
                // On the error path, WebUtility splits the failure into an HTTP status code and a
                // message.
                step("queryLicense(no-such-licence)", await<String> { done ->
                    Licensing.queryLicense(app, "no-such-licence", { done("licence $it") },
                        { done("error ${WebUtility.getHTTPErrorCode(it)} ${WebUtility.getMessage(it)}") })
                })
                step("queryLicensesByStatusSync(active)", offMain { Licensing.queryLicensesByStatusSync(app, "active", token) })
                // Kept so that it can be cached below.
                val best = offMain { Licensing.queryBestLicenseSync(app, token, "vpn") }
                step("queryBestLicenseSync(vpn)", best)
                // A CallResult.Success carries the app record; any other result prints as it is.
                step("queryAppsByIdSync($APP_ID)", offMain { Licensing.queryAppsByIdSync(app, APP_ID, token) }
                    .let { if (it is com.brarilia.common.licensing.CallResult.Success) "app ${it.result.data.id} (${it.result.data.type})" else it })
                // Caches the best-licence list on success, otherwise an empty list, so the next
                // load shows this save.
                Licensing.saveLicensesInCache((best as? com.brarilia.common.licensing.CallResult.Success)?.result ?: emptyList())
                step("saveLicensesInCache(best) then loadCachedLicenses", Licensing.loadCachedLicenses())
                // updateLicense reports nothing back. A finished-request listener on the shared
                // OeRequestQueue therefore signals that its request ended, whether it succeeded or
                // failed.
                val finished = Collections.synchronizedList(mutableListOf<Any>())
                OeRequestQueue.getInstance(app).addRequestFinishedListener<Any> { finished += it }
                Licensing.updateLicense(app, "no-such-licence")
                idleUntil { finished.isNotEmpty() }
                step("updateLicense(no-such-licence) then loadCachedLicenses", Licensing.loadCachedLicenses())

                // Purchase processing.
                val payload = Licensing.generatePurchaseExtraInfo("ann@gmail.example")
                step("generatePurchaseExtraInfo", payload.replace("\n", ""))
                // Decoding the payload gives back its two account fields.
                step("decodePurchaseExtraInfo", Licensing.decodePurchaseExtraInfo(payload)?.let { "${it.brariliaAccount} / ${it.googleAccount}" })
                // Builds a Purchase from JSON order fields with an empty signature. It carries the
                // generated payload, so verifyDeveloperPayload has something to match.
                val purchase = Purchase("inapp", JSONObject().put("orderId", "GPA.0000-0001").put("productId", "vpn_month")
                    .put("purchaseToken", "purchase-token-1").put("developerPayload", payload).toString(), "")
                // Checks the payload against itself and against a different string.
                step("verifyDeveloperPayload(same, other)", "${Licensing.verifyDeveloperPayload(purchase, payload)}, ${Licensing.verifyDeveloperPayload(purchase, "other")}")
                // The three callback methods separate a granted licence, a server refusal with its
                // status, and an error; all three feed done.
                step("processPurchase(vpn_month)", await<String> { done ->
                    Licensing.processPurchase(app, purchase, null, null, ProductType(CheckLicensesTaskService.TYPE_INAPP), false,
                        object : ProcessPurchaseCallback {
                            override fun onProcessPurchaseSuccess(license: License?, replacedSku: String?) = done("licence $license")
                            override fun onProcessPurchaseRefused(statusCode: Int, status: String?) = done("refused $statusCode: $status")
                            override fun onProcessPurchaseError(errorCode: Int, errorMessage: String?) = done("error $errorCode $errorMessage")
                        })
                })
                // Builds a licence locally from the app id and a date without storing it, so
                // loadCachedLicenses does not show it.
                step("generateLicense($APP_ID, paid, 2031-05-17) (not cached)", Licensing.generateLicense(APP_ID, false, "2031-05-17"))

                // The purchase screen against the billing stand-in (unpaid).
                StandInBillingService.offer("inapp", "vpn_month", "VPN for a month", 4_990_000, "EUR")
                StandInBillingService.offer("subs", "vpn_year", "VPN for a year", 39_990_000, "EUR")
                // Binding the billing service intent now returns StandInBillingService's binder,
                // so the Shop connects to it during setup.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(TamperPrevention.getServiceIntent(),
                    ComponentName(app, StandInBillingService::class.java), Robolectric.setupService(StandInBillingService::class.java).onBind(null))
                // setup() runs onCreate, where the base activity starts billing. The wait ends
                // when the first hook reports, either inventory or a complaint.
                val shop = Robolectric.buildActivity(Shop::class.java).setup().get()
                idleUntil { shop.outcomes.isNotEmpty() }
                // Each launch records an IntentSender request on the shadow. The checkout activity
                // is then built from the intent started for it.
                for ((name, launch) in listOf<Pair<String, () -> Unit>>("buy vpn_month" to { shop.buy("vpn_month") }, "subscribe vpn_year" to { shop.subscribe("vpn_year") })) {
                    launch()
                    val request = shadowOf(shop).lastIntentSenderRequest
                    val checkout = Robolectric.buildActivity(StandInCheckoutActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
                    // Records the checkout's raw result before the library's hooks handle it.
                    shop.outcomes += "$name: checkout answered ${if (shadowOf(checkout).resultCode == android.app.Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"}"
                    // Feeds the checkout's result back under the same request code, which is how
                    // the base activity receives the purchase outcome.
                    shadowOf(shop).callOnActivityResult(request.requestCode, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
                }
                shop.outcomes.forEach { step("purchase screen", it) }

                // Trial and activation code (both refused by the licence server).
                step("requestTrialLicense($APP_ID)", await<String> { done ->
                    Licensing.requestTrialLicense(app, APP_ID, object : TrialRequestCallback {
                        override fun onTrialRequestSuccessful(emailAddress: String?, subscription: Subscription?) = done("granted $subscription")
                        override fun onTrialRequestError(resultCode: Int, errorMessage: String?) = done("refused $resultCode: $errorMessage")
                    })
                })
                step("createLicenseWithOtcCode(ACTIVATION-1)", await<String> { done ->
                    Licensing.createLicenseWithOtcCode(app, "ACTIVATION-1", object : CreateTransactionCallback {
                        override fun onCreateTransactionSuccess(expirationDate: String) = done("licence until $expirationDate")
                        override fun onCreateTransactionError(errorCode: Int, errorMessage: String) = done("refused $errorCode: $errorMessage")
                    })
                })

                // Subscription validity.
                val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // 31 × 86,400,000 ms puts the date about a month ahead. The next check uses
                // today's date, the case where expiry and now fall on the same day.
                val nextMonth = day.format(Date(System.currentTimeMillis() + 31 * 86_400_000L))
                step("isSubscriptionValid(enabled, $nextMonth)", Licensing.isSubscriptionValid(Subscription(true, nextMonth)))
                step("isSubscriptionValid(enabled, ${day.format(Date())})", Licensing.isSubscriptionValid(Subscription(true, day.format(Date()))))

                // The background check, run as GCM would run the one-off task.
                val events = Events().also { EventBus.getDefault().register(it) }
                // Extras as the scheduler would pass them: a map from SKU to app, the acronym, the
                // subscription type, a runtime of 12 and the account e-mail.
                val extras = Bundle().apply {
                    putSerializable(CheckLicensesTaskService.EXTRA_PRODUCTS, hashMapOf("vpn_month" to APP_ID, "vpn_year" to APP_ID))
                    putString(CheckLicensesTaskService.EXTRA_ACRONYM, APP_ID)
                    putString(CheckLicensesTaskService.PRODUCT_TYPE, CheckLicensesTaskService.TYPE_SUBSCRIPTION)
                    putInt(CheckLicensesTaskService.PRODUCT_SUBSCRIPTION_RUNTIME, 12)
                    putString(CheckLicensesTaskService.BRARILIA_EMAIL, "ann@example.invalid")
                }
                // The start intent carries the tag and the extras under the keys GcmTaskService
                // reads, with the tag set to the one-off task.
                val task = Robolectric.buildService(LicenceCheck::class.java, Intent()
                    .putExtra(GcmTaskService.EXTRA_TAG, CheckLicensesTaskService.ONEOFF_TASK_TAG)
                    .putExtra(GcmTaskService.EXTRA_EXTRAS, extras)).create()
                // Delivers the intent with flags 0 and startId 1. The check works off the test
                // thread, so lastResult is polled.
                task.startCommand(0, 1)
                idleUntil { task.get().lastResult != null }
                events.seen.forEach { step("background check event", it) }
                // A result of 0 is GcmNetworkManager's RESULT_SUCCESS; any other value is printed
                // with its number.
                step("background check result", if (task.get().lastResult == 0) "RESULT_SUCCESS" else "RESULT_FAILURE (${task.get().lastResult})")
                EventBus.getDefault().unregister(events)
            } finally {
                // Stops the server even when a step throws.
                server.stop()
            }
        }
    }
}

/*
 * Provides shared fixtures for the licensing tests: TestShop and TestLicenceCheck stand in for an
 * app's subclasses and record or supply what the library asks for. LicensingTest starts a fresh
 * BackendServer before each test, points Backend and ConnectClient at it, offers two products
 * through StandInBillingService, binds that service in place of the billing service intent, and
 * records event-bus events. Its helpers all rely on idleUntil, which pumps the main looper where
 * network and billing answers are delivered: await, offMain, awaitRequests, openShop and runCheck
 * each start work and then idle until a result appears or 20 seconds pass. setUp has to run before
 * any helper, and tearDown resets the shared billing flag and stops the server.
 */
package com.brarilia.common.licensing

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.android.vending.billing.StandInBillingService
import com.android.vending.billing.StandInCheckoutActivity
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.oe.OeRequestQueue
import com.brarilia.common.database.Settings
import com.brarilia.common.licensing.events.AskUserToLoginWithEvent
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent
import com.brarilia.common.licensing.events.CheckLicensingStartedEvent
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.licensing.utils.TamperPrevention
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.registerAnonymously
import com.brarilia.oauth2.mocks.OAuthDataHolderMock
import com.brarilia.standin.BackendServer
import com.google.android.gms.gcm.GcmTaskService
import de.greenrobot.event.EventBus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Collections
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** The purchase screen as an app supplies it; the developer payload comes in the starting intent. */
class TestShop : PurchaseLicenseBaseActivity() {
    /**
     * Stays null until the library delivers the inventory after setup.
     */
    var inventory: Inventory? = null
    /**
     * Each callback appends, so tests can assert the count and order of completed, consumed and
     * failed operations.
     */
    val purchases: MutableList<Purchase> = Collections.synchronizedList(mutableListOf())
    val consumed: MutableList<Purchase> = Collections.synchronizedList(mutableListOf())
    val complaints: MutableList<IabResult> = Collections.synchronizedList(mutableListOf())
    /**
     * Mirrors the last setWaitScreen call.
     */
    var waiting = false

    /**
     * The two SKUs offered in setUp; the inventory holds details for both.
     */
    override fun getManagedSKUs() = listOf(LicensingTest.ITEM, LicensingTest.SUBSCRIPTION)
    override fun setWaitScreen(set: Boolean) { waiting = set }
    override fun complain(result: IabResult) { complaints += result }
    override fun onInventoryAvailable(inventory: Inventory) { this.inventory = inventory }
    override fun onPurchaseCompleted(purchase: Purchase) { purchases += purchase }
    override fun onConsumeCompleted(purchase: Purchase) { consumed += purchase }
    /**
     * Read from the payload extra that openShop puts in the starting intent; null if absent.
     */
    override fun getDeveloperPayload(): String? = intent.getStringExtra("payload")

    /**
     * Expose the protected purchase launchers to the tests.
     */
    fun buy(sku: String) = launchPurchaseItem(sku)
    fun subscribe(sku: String) = launchPurchaseSubscription(sku)
    fun consume(purchase: Purchase) = consumePurchase(purchase)
}

/** The background check as an app supplies it; the tokens come from [token]. */
class TestLicenceCheck : CheckLicensesTaskService() {
    /**
     * A new holder is built on each call from the current companion token; null becomes an empty
     * string.
     */
    override fun getDataHolder() = OAuthDataHolderMock().apply { token = TestLicenceCheck.token.orEmpty() }

    companion object {
        /**
         * Shared by every instance; setUp resets it to null, so checks before login run with an
         * empty token.
         */
        var token: String? = null
    }
}

/**
 * Base of the licensing tests: a fresh backend stand-in per test with the library pointed at it, the
 * library's store opened as the app's Application does, and the billing stand-in bound (unpaid).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
abstract class LicensingTest {
    /**
     * Recreated in each setUp.
     */
    lateinit var server: BackendServer
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by the onEvent handlers in arrival order; tests index into it and clear it between
     * steps.
     */
    val events: MutableList<Any> = Collections.synchronizedList(mutableListOf())

    @Before
    fun setUpLicensing() {
        // Initialised before anything else touches settings.
        Settings.init(app)
        // The server knows one app, APP_ID, tied to SERVICE.
        server = BackendServer(mapOf(APP_ID to mapOf("name" to "Brarilia VPN", "type" to "android", "service" to SERVICE)))
        val base = server.start()
        // Both backend bases hang off the same server with different paths.
        Backend.BACKEND_URL = base + "android/v2/"
        Backend.REST_BACKEND_URL = base + "v2/"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // The connect client is initialised against the same server, so login goes there too.
        ConnectClient.init(app, base, "brarilia", "vpn-client", "client-secret", APP_ID, SERVICE, "hw-1")
        AccessTokenUtil.setPermanentTokenCallback(null)
        // Cleared so that one test's token does not carry over to the next.
        TestLicenceCheck.token = null
        // Prices are given in millionths: 4_990_000 appears as EUR 4.99.
        StandInBillingService.offer("inapp", ITEM, "VPN month", 4_990_000, "EUR")
        StandInBillingService.offer("subs", SUBSCRIPTION, "VPN year", 39_990_000, "EUR")
        // Binding to the intent from TamperPrevention.getServiceIntent now returns
        // StandInBillingService's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(TamperPrevention.getServiceIntent(),
            ComponentName(app, StandInBillingService::class.java),
            Robolectric.setupService(StandInBillingService::class.java).onBind(null))
        // greenrobot EventBus delivers to the onEvent methods below by their parameter type.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDownLicensing() {
        // Unregistered so that later posts do not reach a finished test.
        EventBus.getDefault().unregister(this)
        // The flag is set on the class, not on an instance, so it is reset for the next test.
        StandInBillingService.paidForTests = false
        server.stop()
    }

    fun onEvent(event: CheckLicensingStartedEvent) { events += event }
    fun onEvent(event: CheckLicensingResultsEvent) { events += event }
    fun onEvent(event: AskUserToLoginWithEvent) { events += event }

    /** Logs in anonymously through the connect client, as the app does; returns the stored access token. */
    fun login(): String {
        runBlocking {
            val done = CompletableDeferred<ConnectResponse<AuthResources>>()
            registerAnonymously { done.complete(it) }
            // Fails the test unless registration succeeds within 20 seconds; withTimeout throws if
            // no answer comes.
            assertTrue(withTimeout(20_000) { done.await() } is ConnectResponse.Success<*>)
        }
        // The token the registration stored; a null fails the test here.
        return AccessTokenUtil.generateToken()!!
    }

    /** Idles the main looper (where Volley and billing answer) until [done] or 20 s passed. */
    fun idleUntil(done: () -> Boolean) {
        // The deadline is 20 seconds; on timeout the method just returns, and callers assert the
        // condition themselves.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives other threads time to post their answers.
            Thread.sleep(5)
        }
        // One last pass runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts a call that answers through a callback and returns its answer. */
    @Suppress("UNCHECKED_CAST")
    fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val answers = Collections.synchronizedList(mutableListOf<Any?>())
        // The callback may be invoked on any path; only its first answer is returned.
        start { answers += it }
        idleUntil { answers.isNotEmpty() }
        assertTrue("no answer", answers.isNotEmpty())
        // Unchecked cast: the caller's type parameter must match what the callback receives.
        return answers[0] as T
    }

    /** Runs a blocking call off the main thread, idling the main looper meanwhile. */
    fun <T> offMain(block: () -> T): T {
        // The block blocks on answers delivered through the main looper, so it runs on its own
        // thread while this thread pumps the looper.
        val task = FutureTask(block)
        Thread(task).start()
        idleUntil { task.isDone }
        // get rethrows an exception thrown by the block, wrapped in ExecutionException.
        return task.get(1, TimeUnit.SECONDS)
    }

    /** Waits until every request now queued has finished (a call with no callback of its own). */
    fun awaitRequests(start: () -> Unit) {
        val finished = Collections.synchronizedList(mutableListOf<Any>())
        // Registered before start so that no finished request is missed.
        OeRequestQueue.getInstance(app).addRequestFinishedListener<Any> { finished += it }
        start()
        // Returns as soon as any one request has finished.
        idleUntil { finished.isNotEmpty() }
        assertTrue("no request finished", finished.isNotEmpty())
    }

    /** A licence query's answer: "ok [licences]" or "error CODE". */
    fun licenceAnswer(start: (LicensesCallback) -> Unit): String = await { done ->
        start(object : LicensesCallback {
            // The list prints in brackets, so an empty result reads "ok []".
            override fun onLicenseQuerySuccess(licenseArray: List<License>) = done("ok $licenseArray")
            override fun onLicenseQueryError(errorCode: Int, error: String) = done("error $errorCode")
        })
    }

    fun openShop(payload: String): TestShop {
        // setup drives the activity through create, start and resume, which begins loading the
        // inventory.
        val shop = Robolectric.buildActivity(TestShop::class.java, Intent().putExtra("payload", payload)).setup().get()
        // Either the inventory arrives or a complaint explains why not.
        idleUntil { shop.inventory != null || shop.complaints.isNotEmpty() }
        return shop
    }

    /** Plays the checkout screen the purchase flow started and hands its result to the shop. */
    fun checkout(shop: TestShop, edit: (Intent?) -> Intent? = { it }) {
        // The request code the purchase flow used when it launched the checkout screen.
        val request = shadowOf(shop).lastIntentSenderRequest
        // Only created: the checkout screen sets its result during create.
        val screen = Robolectric.buildActivity(StandInCheckoutActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        // The result intent passes through edit first, letting a test alter the purchase data
        // before the shop sees it.
        shadowOf(shop).callOnActivityResult(request.requestCode, shadowOf(screen).resultCode, edit(shadowOf(screen).resultIntent))
    }

    /** Runs the background check as GCM would, with this tag and these extras; returns its result code. */
    fun runCheck(extras: Bundle?, tag: String = CheckLicensesTaskService.ONEOFF_TASK_TAG): Int? {
        val intent = Intent().putExtra(GcmTaskService.EXTRA_TAG, tag)
        // Extras are added only when given, so null tests a check with no extras at all.
        if (extras != null) intent.putExtra(GcmTaskService.EXTRA_EXTRAS, extras)
        val service = Robolectric.buildService(TestLicenceCheck::class.java, intent).create()
        service.startCommand(0, 1)
        // lastResult stays null until the task finishes.
        idleUntil { service.get().lastResult != null }
        // null if the check did not finish within the timeout.
        return service.get().lastResult
    }

    /**
     * A complete set of extras: both SKUs map to APP_ID, the acronym and in-app type are set, and
     * the email defaults to empty.
     */
    fun checkExtras(email: String = "") = Bundle().apply {
        // Sent as a serialised HashMap, the type the service reads back.
        putSerializable(CheckLicensesTaskService.EXTRA_PRODUCTS, hashMapOf(ITEM to APP_ID, SUBSCRIPTION to APP_ID))
        putString(CheckLicensesTaskService.EXTRA_ACRONYM, APP_ID)
        putString(CheckLicensesTaskService.PRODUCT_TYPE, CheckLicensesTaskService.TYPE_INAPP)
        putString(CheckLicensesTaskService.BRARILIA_EMAIL, email)
    }

    companion object {
        /**
         * The app id registered with the server and passed to the connect client.
         */
        const val APP_ID = "vpn-android"
        const val SERVICE = "vpn"
        /**
         * The two SKUs offered to the billing service and listed by TestShop.
         */
        const val ITEM = "vpn_month"
        const val SUBSCRIPTION = "vpn_year"
    }
}

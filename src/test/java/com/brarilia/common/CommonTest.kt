package com.brarilia.common

import com.brarilia.common.example.CommonExample
import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.brarilia.common.authentication.AuthenticationListener
import com.brarilia.common.authentication.models.Subscription
import com.brarilia.common.authentication.models.User
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.oe.OeRequestQueue
import com.brarilia.common.database.Settings
import com.brarilia.common.security.new_aes.EncryptionProviderAes
import com.brarilia.common.tracking.TrackingManager
import com.brarilia.common.unifiedapi.OauthListener
import com.brarilia.common.unifiedapi.OauthManager
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.standin.BackendServer
import com.google.android.gms.gcm.GoogleCloudMessaging
import de.greenrobot.event.EventBus
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Base of the common library tests: a fresh backend stand-in per test and the library set up as an
 * app sets it up (Settings opened, backend addresses, app and partner ids, OAuth client secret).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
abstract class CommonTest {
    lateinit var server: BackendServer
    val context get() = RuntimeEnvironment.getApplication()

    /** The EventBus events the library posted during the test. */
    val events = mutableListOf<Any>()
    private val subscriber = Subscriber(events)

    class Subscriber(private val events: MutableList<Any>) {
        fun onEvent(event: Any) = synchronized(events) { events += event }
    }

    @Before
    fun startServerAndSetUp() {
        // The library's singletons outlive a test in Robolectric's sandbox; each test starts as a
        // new process would, without them.
        for ((type, field) in listOf(OauthManager::class.java to "INSTANCE", OeRequestQueue::class.java to "sQueue",
            TrackingManager::class.java to "INSTANCE", EncryptionProviderAes::class.java to "INSTANCE",
            GoogleCloudMessaging::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AccessTokenUtil.setPermanentTokenCallback(null)
        server = BackendServer()
        val base = server.start()
        Backend.BACKEND_URL = base + "android/v2/"
        Backend.REST_BACKEND_URL = base + "v2/"
        Settings.init(context)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        GeneralPrefs.setAppId(context, APP_ID)
        GeneralPrefs.setPartnerId(context, "brarilia")
        GeneralPrefs.setOauthSecret(context, Base64.encodeToString("vpn-client:client-secret".toByteArray(), Base64.NO_WRAP))
        EventBus.getDefault().register(subscriber)
    }

    @After
    fun stopServer() {
        EventBus.getDefault().unregister(subscriber)
        server.stop()
    }

    /**
     * WorkManager on this test's context, running its work on a background thread; Android's part:
     * the app's main process and a validated network.
     */
    fun initWorkManager() {
        ShadowApplication.setProcessName(context.packageName)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        for (field in listOf("sDefaultInstance", "sDelegatedInstance"))
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(context.packageName).setExecutor(Executors.newSingleThreadExecutor()).build())
    }

    fun <T> await(start: ((T) -> Unit) -> Unit): T = CommonExample.await(start)

    /** Waits (up to 20 s) until the condition holds, idling the main looper meanwhile. */
    fun awaitTrue(condition: () -> Boolean) = await<Unit> { done ->
        Thread { while (!condition()) Thread.sleep(5); done(Unit) }.apply { isDaemon = true }.start()
    }

    /** What an OauthListener was told: the user, or the error type and message. */
    data class OauthOutcome(val user: com.brarilia.common.unifiedapi.Models.User?, val errorType: String?, val errorMessage: String?)

    fun oauth(call: (OauthListener) -> Unit): OauthOutcome = await { done ->
        call(object : OauthListener {
            override fun onAuthSuccess(user: com.brarilia.common.unifiedapi.Models.User) = done(OauthOutcome(user, null, null))
            override fun onAuthError(errorType: String?, errorMessage: String?) = done(OauthOutcome(null, errorType, errorMessage))
        })
    }

    /** What an AuthenticationListener was told (the library holds it weakly: kept here). */
    class LoginOutcome : AuthenticationListener {
        val done = CountDownLatch(1)
        var user: User? = null
        var subscription: Subscription? = null
        var errorCode: Int? = null
        var errorMessage: String? = null
        override fun onAuthSuccess(user: User?, subscription: Subscription?) {
            this.user = user
            this.subscription = subscription
            done.countDown()
        }

        override fun onAuthError(errorCode: Int, errorMessage: String?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            done.countDown()
        }
    }

    fun login(call: (AuthenticationListener) -> Unit): LoginOutcome {
        val outcome = LoginOutcome()
        call(outcome)
        awaitTrue { outcome.done.count == 0L }
        return outcome
    }

    inline fun <reified T> posted(): List<T> = synchronized(events) { events.filterIsInstance<T>() }

    companion object {
        const val APP_ID = "vpn-android"
        const val EMAIL = "ann@example.invalid"
        const val PASSWORD = "S3cret-pass"
    }
}

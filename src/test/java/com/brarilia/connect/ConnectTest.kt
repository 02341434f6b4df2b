package com.brarilia.connect

import android.Manifest
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.standin.BackendServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the connect tests: a fresh backend stand-in per test, with the library initialised
 * against it as an app would (no token stored yet).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
abstract class ConnectTest {
    lateinit var server: BackendServer
    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServerAndInit() {
        server = BackendServer(
            mapOf(
                APP_ID to mapOf("name" to "Brarilia VPN", "type" to "android", "service" to SERVICE),
                "vpn-ios" to mapOf("name" to "Brarilia VPN", "type" to "ios", "service" to SERVICE)
            )
        )
        // Android grants this normal permission at install.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        ConnectClient.init(context, server.start(), "brarilia", "vpn-client", "client-secret", APP_ID, SERVICE, "hw-1")
    }

    @After
    fun stopServer() = server.stop()

    /** Runs a call that reports through a callback (at once or from another coroutine) and returns the report. */
    fun <T> await(call: suspend ((T) -> Unit) -> Unit): T = runBlocking {
        val done = CompletableDeferred<T>()
        call { done.complete(it) }
        withTimeout(20_000) { done.await() }
    }

    /** The result of a Success; a test failure showing the error otherwise. */
    @Suppress("UNCHECKED_CAST")
    fun <T> ConnectResponse<T>?.ok(): T = when (this) {
        is ConnectResponse.Success<*> -> result as T
        else -> throw AssertionError("expected Success, got $this")
    }

    fun guest(): AuthResources = await<ConnectResponse<AuthResources>> { cb -> runBlocking { registerAnonymously(cb) } }.ok()

    fun registerAnn(): AuthResources =
        await<ConnectResponse<AuthResources>> { cb -> ConnectClient.registerWithEmail(EMAIL, PASSWORD, "Ann", cb) }.ok()

    companion object {
        const val APP_ID = "vpn-android"
        const val SERVICE = "vpn"
        const val EMAIL = "ann@example.invalid"
        const val PASSWORD = "S3cret-pass"
    }
}

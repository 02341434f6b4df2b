/*
 * Sets up process-wide state when the app starts: the reCAPTCHA client, the WireGuard tunnel
 * manager and backend, and the settings, and keeps the application reachable through its
 * companion.
 */
package com.brarilia.vpn

import com.brarilia.common.database.Settings
import com.brarilia.wglib.TunnelManager
import com.brarilia.wglib.WireguardConnectionHandler
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaClient
import com.wireguard.android.backend.GoBackend

class Application : android.app.Application() {
    lateinit var recaptchaClient: RecaptchaClient
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        recaptchaClient = Recaptcha.getClient(this, getString(R.string.recaptcha_site_key))
        WireguardConnectionHandler.tunnelManager = TunnelManager()
        // Completing backendAsync releases any tunnel state change already waiting on the backend.
        WireguardConnectionHandler.backendAsync.complete(GoBackend(this))
        Settings.init(this)
    }

    companion object {
        @get:JvmName("instance")
        lateinit var instance: Application
            private set

        fun getInstance(): Application = instance
    }
}

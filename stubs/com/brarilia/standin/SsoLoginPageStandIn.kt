/*
 * Stand-in for the vendor's SSO sign-in web page (the page, and an engine to render and run it, can't
 * be had here). load and fail report to the WebView's clients what the engine reports when the page
 * loads or can't be reached. signIn does what the page does when the user signs in on it: it exchanges the
 * anonymous token from the page's address and the user's e-mail and password at the backend for
 * tokens, leaves them as the environment's token cookies on the sign-in host and navigates to
 * ssocommand://mobile.authentication_done, which the WebView first offers its WebViewClient.
 */
package com.brarilia.standin

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brarilia.common.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object SsoLoginPageStandIn {
    const val HOST = "https://sso.vendor.example/"
    const val AUTH_DONE = "ssocommand://mobile.authentication_done"

    /** The page at url loaded: started, fully drawn, finished. */
    fun load(webView: WebView, url: String) {
        webView.webViewClient.onPageStarted(webView, url, null)
        webView.webChromeClient?.onProgressChanged(webView, 100)
        webView.webViewClient.onPageFinished(webView, url)
    }

    /** The page at url can't be reached: the host name doesn't resolve without a network. */
    fun fail(webView: WebView, url: String) {
        webView.webViewClient.onPageStarted(webView, url, null)
        @Suppress("DEPRECATION")
        webView.webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url)
    }

    /**
     * pageUrl: the page the WebView loaded; restBackendUrl: the backend's v2/ address. Returns null
     * when signed in, else the backend's refusal, which the page would show (it stays open).
     */
    fun signIn(webView: WebView, pageUrl: String, restBackendUrl: String, email: String, password: String): String? {
        val anonymousToken = Uri.parse(pageUrl).getQueryParameter("anon_token") ?: return "no anonymous token in $pageUrl"
        val connection = URL(restBackendUrl + "oauth").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $anonymousToken")
        connection.outputStream.use {
            it.write(JSONObject().put("grant_type", "password").put("username", email).put("password", password).toString().toByteArray())
        }
        if (connection.responseCode != 200) return connection.errorStream.reader().readText()
        val tokens = JSONObject(connection.inputStream.reader().readText())
        // Debug builds sign in at the acceptance environment, whose cookies start with "acc".
        val env = if (BuildConfig.DEBUG) "acc" else "prod"
        CookieManager.getInstance().apply {
            setCookie(HOST, "${env}_mobile_sso=${tokens.getString("access_token")}")
            setCookie(HOST, "${env}_mobile_refresh_sso=${tokens.getString("refresh_token")}")
            setCookie(HOST, "${env}_mobile_lifetime_sso=${tokens.getLong("expires_in")}")
        }
        @Suppress("DEPRECATION")
        if (!webView.webViewClient.shouldOverrideUrlLoading(webView, AUTH_DONE)) webView.loadUrl(AUTH_DONE)
        return null
    }
}

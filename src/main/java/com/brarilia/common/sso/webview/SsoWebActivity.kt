package com.brarilia.common.sso.webview

import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.VolleyError
import com.brarilia.common.R
import com.brarilia.common.gcm.GCMRegistration
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import org.json.JSONObject
import java.util.Locale

/**
 * Abstract SsoWebActivity that is a baseView representation of the sso webview.
 * The actual implementation of this abstract class is located in each individual client application.
 */
abstract class SsoWebActivity : AppCompatActivity(), AuthenticationListener, NetworkResultListener {
    /**
     * Constants shared with SsoWebViewClient, which imports them directly.
     */
    companion object {
        val TAG: String = SsoWebActivity::class.java.simpleName

        // URLs
        const val AUTH_ENDPOINT = "auth/login?"
        /**
         * The sign-in page navigates here when it is done. SsoWebViewClient matches it exactly and
         * never lets the WebView load it.
         */
        const val AUTH_DONE = "ssocommand://mobile.authentication_done"
        /**
         * Milliseconds a page may stay unfinished before the client replaces it with the error
         * page.
         */
        const val TIMEOUT = 30_000L

        // Cookies
        const val PROD_ACCESS_TOKEN = "prod_mobile_sso"
        const val PROD_REFRESH_TOKEN = "prod_mobile_refresh_sso"
        const val PROD_EXPIRATION_DATE = "prod_mobile_lifetime_sso"
        const val ACC_ACCESS_TOKEN = "acc_mobile_sso"
        const val ACC_REFRESH_TOKEN = "acc_mobile_refresh_sso"
        const val ACC_EXPIRATION_DATE = "acc_mobile_lifetime_sso"
        /**
         * Each suffix, prefixed with "acc" or "prod", must equal one of the constants above.
         * getCookie builds its map keys that way and continueAuthFlow reads them back by those
         * constants.
         */
        val COOKIE_KEYS = listOf("_mobile_sso", "_mobile_refresh_sso", "_mobile_lifetime_sso")
    }

    /**
     * OAuth data holder
     */
    var dataHolder: OAuthDataHolder? = null

    /**
     * AppAcronym
     */
    var appAcronym: String? = null

    /**
     * AppService
     */
    var appService: String? = null

    /**
     * Shared by the main WebView and every popup, so the completion URL, errors and timeouts are
     * handled the same way in both.
     */
    private val webViewClient = SsoWebViewClient(this)
    /**
     * Reassigned for each popup, so it only ever refers to the latest one.
     */
    private lateinit var webviewPop: WebView
    private val customChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Reached only because the main WebView enables multiple windows. The popup is stacked
            // over the main WebView, filling the container.
            webviewPop = WebView(this@SsoWebActivity)
            webviewPop.apply {
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                webViewClient = this@SsoWebActivity.webViewClient
                settings.javaScriptEnabled = true
                settings.savePassword = false
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            val layout = findViewById<FrameLayout>(R.id.container)!!

            layout.addView(webviewPop)

            // The page's new window only opens into the popup once it is set on the transport and
            // the message is sent. Returning true reports that a window was created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = webviewPop
            resultMsg.sendToTarget()

            return true
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Ends the spinner shown in onCreate once a page is fully loaded.
            if (newProgress == 100) {
                toggleLoading(false)
            }
        }

        override fun onCloseWindow(window: WebView) {
            Log.d("onCloseWindow", "called")
            // The closed popup leaves the container, uncovering the main WebView.
            findViewById<FrameLayout>(R.id.container)!!.removeView(window)
        }
    }

    /**
     * Lifecycle callback overrides, inherited from Activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must precede every findViewById below, which returns null without the layout.
        setContentView(R.layout.activity_sso_web)

        findViewById<WebView>(R.id.webView)!!.apply {
            webViewClient = this@SsoWebActivity.webViewClient
            settings.javaScriptEnabled = true
            webChromeClient = customChromeClient
            // Both settings are needed for window.open calls from the page to reach
            // onCreateWindow.
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
        }

        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById(R.id.webView), true)

        // When authentication page is loading, display spinner over it and hide it
        // as soon as the authentication page has finished loading
        toggleLoading(true)

        super.onCreate(savedInstanceState)
    }

    /**
     * Show / Hide spinner baseView from authentication page
     */
    fun toggleLoading(isLoading: Boolean) {
        findViewById<FrameLayout>(R.id.loader)!!.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * SSO WebActivity public API. Starts the SSO web flow, loads the authentication page into the Webview
     * @param dataHolder OAuthDataHolder
     * @param clientId String
     * @param anonymousToken String
     * @param shouldShowLanguageOption Boolean
     * @param shouldShowCloseButton Boolean
     * @param shouldShowSocialLogin Boolean
     * @param appAcronym String
     * @param appService String
     */
    fun startAuth(dataHolder: OAuthDataHolder, clientId: String, anonymousToken: String, shouldShowLanguageOption: Boolean? = false,
                  shouldShowCloseButton: Boolean? = false, shouldShowSocialLogin: Boolean? = true, appAcronym: String? = null, appService: String? = null) {
        Log.d(TAG, "startSSOauth - clientId=$clientId")
        // Both must be non-empty. Otherwise nothing loads and the stored fields keep their
        // previous values.
        if (clientId.isNotEmpty() && anonymousToken.isNotEmpty()) {
            this.dataHolder = dataHolder
            this.appAcronym = appAcronym
            this.appService = appService
            val host: String = "https://sso.vendor.example/"
            val url = "${host}${Locale.getDefault().language}/$AUTH_ENDPOINT" +
                    "client_id=$clientId" +
                    "&anon_token=$anonymousToken" +
                    "&change_lang=$shouldShowLanguageOption" +
                    "&close_button=$shouldShowCloseButton" +
                    "&social_login=$shouldShowSocialLogin"

            // Logs only host, language and path, so the anonymous token is not written to the log.
            Log.d(TAG, "url=${host}${Locale.getDefault().language}/$AUTH_ENDPOINT")
            findViewById<WebView>(R.id.webView)!!.loadUrl(url)
        }
    }

    /**
     * Web: OAuth flow callbacks
     */
    override fun executeOnSuccess(response: JSONObject) {
        // Reached through fetchAppInstances in SsoWebViewClient, which passes this activity as its
        // listener.
        Log.d(TAG, "@@@ fetch app-instances done @@@")

        GCMRegistration.getInstance().register(this, null)
        onAuthSuccess()
    }

    override fun executeOnError(error: VolleyError) {
        Log.e(TAG, "error fetch app-instances")
        onSsoAuthSuccess()
    }

    override fun onAuthSuccess() {
        onSsoAuthSuccess()
    }

    override fun onAuthError(error: VolleyError) {
        onSsoAuthError()
    }

    /**
     * Custom callbacks for clients to be notified on the status of the
     * current WebView interaction mode
     */
    abstract fun onSsoAuthSuccess()
    abstract fun onSsoAuthError()
    abstract fun onAuthPageLoadError(noConnection: Boolean)
    abstract fun onAuthPageLoaded()
}

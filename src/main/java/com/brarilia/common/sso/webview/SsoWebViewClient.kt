package com.brarilia.common.sso.webview

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.android.volley.VolleyError
import com.brarilia.common.BuildConfig
import com.brarilia.common.R
import com.brarilia.common.database.Settings
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.ACC_ACCESS_TOKEN
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.ACC_EXPIRATION_DATE
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.ACC_REFRESH_TOKEN
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.AUTH_DONE
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.COOKIE_KEYS
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.PROD_ACCESS_TOKEN
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.PROD_EXPIRATION_DATE
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.PROD_REFRESH_TOKEN
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.TAG
import com.brarilia.common.sso.webview.SsoWebActivity.Companion.TIMEOUT
import com.brarilia.oauth2.controller.DeviceController
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.UserController
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import org.json.JSONObject

/**
 * Web View Client Implementation.
 */
class SsoWebViewClient(
    private val activity: SsoWebActivity
) : WebViewClient() {

    var timeoutActive = false
    /**
     * The one pending timeout check; each page start replaces the previous page's.
     */
    private val timeoutCheck = Runnable {
        if (timeoutActive) {
            loadErrorPage(false)
        }
    }
    /**
     * Null when the constructing thread has no Looper; then onPageStarted arms no timeout.
     */
    val handler: Handler? = Looper.myLooper()?.let { Handler(it) }

    /**
     * Get the error page and load it in the web view
     */
    fun loadErrorPage(noConnection: Boolean) {

        // The relative image URL and the button link resolve against the asset base URL given
        // below.
        val error = """
                <html>
                <head>
                    <style type='text/css'>
                        html, body {height:100%;}
                        html {display:table; width:100%;}
                        body {display:table-cell; text-align:center; vertical-align:middle; }
                        h3 { margin: 0 40px ; color:#9e9e9e; }
                        .octopus {
                            background-image: url(octopus-v2.png);
                            background-repeat: no-repeat; background-size: contain;
                            max-width: 200px; height: 158px;
                            display: block;
                            margin: 0 auto 25px auto;
                        }
                        .button {
                            display: inline-block;
                            width: 115px; height: 25px;
                            background: #FFFFFF; color: #9e9e9e;
                            padding: 12px 8px 8px;
                            text-align: center; text-decoration: none;
                            border-radius: 4px; border-color: #9e9e9e; border-style: solid; border-width: 1px;
                            margin: 50px auto 0 auto;
                        }
                    </style>
                </head>
                <body>
                    <div class="octopus"></div>
                    <h3>${activity.getString(if (noConnection) R.string.refresh_no_network else R.string.ErrorContactingApplicationServer)}</h3>
                    <a class="button" href="error/no-network-connection">${activity.getString(R.string.Close)}</a>
                </body>
                </html>
            """.trimIndent()

        activity.findViewById<WebView>(R.id.webView)!!.loadDataWithBaseURL("file:///android_asset/", error, "text/html", null, null)
    }

    /**
     * Overrides [WebViewClient.onReceivedHttpError] function
     * @param view WebView
     * @param request WebResourceRequest
     * @param errorResponse WebResourceResponse
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        Log.e(TAG, "@@@ onReceivedHttpError @@@")
        // Only the page itself failing replaces the sign-in page: failed sub-resources (scripts,
        // images, the favicon) don't. Its HTTP errors show the server error text.
        if (request?.isForMainFrame == true && request.url?.path?.endsWith("/favicon.ico") != true) {
            loadErrorPage(false)
        }
    }

    /**
     * Overrides [WebViewClient.onReceivedError] function
     * @param view WebView
     * @param errorCode Int
     * @param description String?
     * @param failingUrl String?
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Log.e(TAG, "@@@ code=$errorCode desc=$description failingUrl=$failingUrl @@@")
        // Same favicon exception; other load failures show the no-network text.
        if (failingUrl?.endsWith("/favicon.ico") != true) {
            loadErrorPage(true)
        }
    }

    /**
     * Overrides [WebViewClient.onReceivedError] function
     * @param view WebView
     * @param request WebResourceRequest
     * @param error WebResourceError
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        Log.e(TAG, "onReceivedHttpError")

        // Missing values become 0 and empty strings, so the favicon check still runs on a known
        // string.
        val errorCode = error?.errorCode ?: 0
        val description = error?.description?.toString() ?: ""
        val failingUrl = request?.url?.toString() ?: ""
        onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * Overrides [WebViewClient.onPageStarted] function
     * @param view WebView?
     * @param url String?
     * @param favicon Bitmap?
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        Log.d(TAG, "onPageStarted")
        timeoutActive = true

        // If onPageFinished has not cleared the flag after TIMEOUT, the generic server error page
        // replaces the content. Every page start re-arms the check, cancelling the earlier one.
        handler?.removeCallbacks(timeoutCheck)
        handler?.postDelayed(timeoutCheck, TIMEOUT)
    }

    /**
     * Overrides [WebViewClient.onPageFinished] function
     * @param view WebView?
     * @param url String?
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d(TAG, "onPageFinished, url=$url")

        val cookies = CookieManager.getInstance().getCookie("https://sso.vendor.example/")
        Log.d(TAG, "##### cookies present:${cookies != null}")

        // Cancels the pending timeout check for this page.
        timeoutActive = false
        handler?.removeCallbacks(timeoutCheck)

        activity.onAuthPageLoaded()
    }

    /**
     * Overrides [WebViewClient.shouldOverrideUrlLoading] function
     * @param view WebView?
     * @param url String?
     * @return Boolean
     */
    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning true keeps the WebView from loading the URL itself.
        if(url != null) {
            return interceptUrl(url)
        }

        return false
    }

    /**
     * Overrides [WebViewClient.shouldOverrideUrlLoading] function
     * @param view WebView?
     * @param request WebResourceRequest?
     * @return Boolean
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if(request != null) {
            val url = request.url.toString()
            return interceptUrl(url)
        }

        return false
    }

    /**
     * Intercept url overriding
     * @param url String
     * @return Boolean
     */
    fun interceptUrl(url: String): Boolean {
        Log.d(TAG, "### incerceptUrl ###, url=$url")

        // intercept the custom url scheme so we can react on the webview state
        val shouldWeHandleUrl: Boolean =
                if (url == AUTH_DONE) {
                    // The tokens arrive as cookies on the sign-in host, not in the URL. With none set
                    // getCookie gives null, read as no cookies.
                    val cookies = CookieManager.getInstance().getCookie("https://sso.vendor.example/") ?: ""
                    Log.d(TAG, "sso auth done")
                    continueAuthFlow(getCookie(cookies))
                    true
                } else if (url.contains("error/no-network-connection")) {
                    // Only the error page's Close link contains this path.
                    activity.onAuthPageLoadError(true)
                    true
                } else {
                    false
                }

        Log.d(TAG, "### shouldWeHandleUrl ? $shouldWeHandleUrl")
        return shouldWeHandleUrl
    }

    /**
     * Parse cookies and return as map
     */
    fun getCookie(cookies: String): Map<String, String> {

        // Debug builds read the "acc" cookies and release builds read the "prod" ones. This must
        // agree with the branch in continueAuthFlow.
        val env = if (BuildConfig.DEBUG) "acc" else "prod"

        val tokenCookies = mutableMapOf<String, String>()

        // Entries after the first keep a leading space, which contains() tolerates. For example, "
        // prod_mobile_refresh_sso=def=" yields key "prod_mobile_refresh_sso" and value "def=": only
        // the first equals sign splits, and an empty value counts as missing.
        cookies.split(";").dropLastWhile { it.isEmpty() }.let { list ->
            COOKIE_KEYS.forEach {
                val cookieKey = "$env$it"

                Log.i(TAG, "cookieKey=$cookieKey")

                // Only the first entry containing the name is used.
                val matchingCookie = list.filter { cookie -> cookie.contains(cookieKey) }.firstOrNull()
                matchingCookie?.split("=", limit = 2)?.dropLastWhile { it.isEmpty() }?.getOrNull(1).apply {
                    when (this) {
                        // A null value adds nothing, so a missing cookie is simply absent from the
                        // map.
                        null -> return@apply
                        else -> tokenCookies.put(cookieKey, this)
                    }
                }
            }
        }

        return tokenCookies
    }

    /**
     * Continue the rest of the auth flow, fetch user, fetch device, fetch app-instance
     * @param cookies Map<String, String> the cookies containing the tokens
     */
    fun continueAuthFlow(cookies: Map<String, String>) {

        // An empty map means none of the expected cookies were found.
        if (cookies.isEmpty()) {
            Log.e(TAG, "something went wrong with sso auth, no cookies available")
            activity.onSsoAuthError()
            return
        }

        // check if we have all the needed tokens then go ahead; a missing one reads as empty
        var accessToken = ""
        var refreshToken = ""
        var expiresIn = ""
        if (BuildConfig.DEBUG) {
            cookies.apply {
                accessToken = this[ACC_ACCESS_TOKEN] ?: ""
                refreshToken = this[ACC_REFRESH_TOKEN] ?: ""
                expiresIn = this[ACC_EXPIRATION_DATE] ?: ""
            }
        } else {
            cookies.apply {
                accessToken = this[PROD_ACCESS_TOKEN] ?: ""
                refreshToken = this[PROD_REFRESH_TOKEN] ?: ""
                expiresIn = this[PROD_EXPIRATION_DATE] ?: ""
            }
        }

        // All three tokens are required before anything is stored.
        if (accessToken.isEmpty() || refreshToken.isEmpty() || expiresIn.isEmpty()) {
            Log.e(TAG, "something went wrong with sso auth, no cookies available")
            activity.onSsoAuthError()
            return
        }

        Log.d(TAG, "tokens received, expiresIn=$expiresIn ")

        val dataHolder = activity.dataHolder
        if(dataHolder == null) {
            // something went wrong, close webview and display some error
            Log.e(TAG, "something went wrong, no dataholder found, close webview")
            activity.onSsoAuthError()
            return
        }

        dataHolder.savePermanentAccessToken(accessToken)
        dataHolder.saveRefreshToken(refreshToken)
        // The expiration cookie must parse as a Long.
        dataHolder.saveExpirationDate(expiresIn.toLong())
        // The anonymous token is cleared once permanent tokens are stored.
        dataHolder.savePermanentAnonymousAccessToken("")

        // fetch user via oauth api
        dataHolder.permanentAccessToken?.apply {
            // The token is read back from the holder, so a store that yields null or empty falls
            // through to the error below.
            if (!this.isNullOrEmpty()) {
                val userController = UserController(this)
                // Order is user, then device, then optionally app instances. Any failure ends in
                // onSsoAuthError.
                userController.fetchUser(object : UserCreationListener {
                    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {

                        // fetch device via oauth api
                        val deviceController = DeviceController(this@apply, dataHolder)
                        deviceController.fetchDevice(object : DeviceCreationListener {
                            override fun onDeviceCreationSuccess() {
                                dataHolder.oEdeviceId.apply {

                                    // This return leaves onDeviceCreationSuccess, so no success is
                                    // reported without a device id.
                                    if (this.isNullOrEmpty()) {
                                        activity.onSsoAuthError()
                                        return
                                    }

                                    Log.i(TAG, "oedeviceId=$this")
                                    Settings.saveDeviceId(this)
                                    // fetch app-instance via oauth api
                                    val appAcronym = activity.appAcronym
                                    val appService = activity.appService

                                    // Without both values the app-instance fetch is skipped and
                                    // success is reported directly.
                                    if (appAcronym != null && appService != null) {
                                        val authController = OAuthController(dataHolder)
                                        // The result goes to the activity's executeOnSuccess or
                                        // executeOnError.
                                        authController.fetchAppInstances(appAcronym, appService, this, activity, null)
                                        return@onDeviceCreationSuccess
                                    }
                                }
                                activity.onAuthSuccess()
                            }

                            override fun onDeviceCreationError(error: VolleyError?) {
                                Log.e(TAG, "onDeviceCreationError")
                                activity.onSsoAuthError()
                            }
                        })
                    }

                    override fun onUserCreationError(error: VolleyError?) {
                        Log.e(TAG, "onUserCreationError")
                        activity.onSsoAuthError()
                    }
                }, dataHolder)
                // Leaves before the fallback error below; the listeners report the outcome.
                return
            }
        }

        // something went wrong, close webview and display some error
        Log.e(TAG, "something went wrong, no permanent token found, close webview")
        activity.onSsoAuthError()
    }
}

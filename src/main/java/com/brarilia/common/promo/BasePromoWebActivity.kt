package com.brarilia.common.promo

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import com.brarilia.common.R
import com.brarilia.common.licensing.PurchaseLicenseBaseActivity
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * An abstract activity that maps [PurchaseLicenseBaseActivity] within a web-oriented view,
 * to be used for displaying and handling responses to web campaigns.
 */
abstract class BasePromoWebActivity : PurchaseLicenseBaseActivity() {
	companion object {
		@Suppress("VariableNaming", "ConstVariableName", "UndocumentedPublicVariable")
		const val TAG = "BasePromoWebActivity"
		/**
		 * Page links with this prefix are handled by interceptUrl rather than loaded; they take
		 * the form action/param/campaignId.
		 */
		const val DATA_SCHEME = "aoe://"
		const val BUY_ACTION = "buy"
		const val SKIP_ACTION = "skip"
		const val CLOSE_ACTION = "close"
		const val BASE_URL = "https://www.vendor.example"
		const val TIMEOUT: Long = 30000 // ms
		const val EXTRA_CAMPAIGN = "mp"
	}

	/**
	 * Filled by Gson from the EXTRA_CAMPAIGN JSON, keyed by the SerializedName values. The defaults
	 * give Gson a no-argument constructor, so a field the JSON omits keeps its default, not null.
	 */
	class CampaignInfo(
			@SerializedName("sku") var sku: String = "",
			@SerializedName("discount") val discount: Int = 0,
			@SerializedName("campaignId") var campaignId: String = "",
			@SerializedName("hasIntroductoryPrice") val hasIntroductoryPrice: Boolean = false,
			@SerializedName("languages") var languages: List<String> = listOf()
	)

	/**
	 * The app associated with the campaign, the value that is sent to the campaign server.
	 */
	private var app: String = ""

	protected var htmlCampaignId: String? = null

	/**
	 * The [CampaignInfo] passed to the activity, containing campaign-specific data.
	 */
	protected lateinit var campaignInfo: CampaignInfo

	/**
	 * Set after querying the inventory from Play.
	 */
	protected lateinit var inv: Inventory

	/**
	 * Set after a successful purchase, can be used to resume a started purchase
	 * past the callback.
	 */
	protected var completedPurchase: Purchase? = null

	/**
	 * Called on purchase initiation, to allow disabling controls on the web-view
	 * UI in order to prevent user interaction with it
	 */
	abstract fun onPurchaseStarted()

	/**
	 * Called on inventory loading, to allow enabling controls that enable
	 * purchasing.The sku-specific pricing details are available in [inv]
	 */
	abstract fun onInventoryLoaded()

	/**
	 * Called on billing errors, to allow taking additional actions on errors.
	 * May be triggered without the attempt to buy the item.
	 */
	abstract fun onBillingError(message: IabResult)

	/**
	 * Called after a purchase has completed, returning false rejects
	 * the purchase
	 */
	abstract fun isPurchaseValid(purchase: Purchase): Boolean

	/**
	 * Called after a valid purchase has completed
	 */
	abstract fun onFinishedPurchasing(purchaseData: Purchase)

	/**
	 * Called when the campaign page failed to load, to allow the implementation to change
	 * the UI state, to visually signal the user the error state and to possibly facilitate
	 * an assisted recovery
	 *
	 * @param noConnection whether the error has been caused by a missing connection or not
	 */
	abstract fun onLoadError(noConnection: Boolean)

	/**
	 * Called only when the 'skip' action is invoked by the user, after the activity
	 * has been closed
	 */
	abstract fun onSkipAction()

	/**
	 * Called only when the 'buy' action is invoked by the user, other than the
	 * default action of attempting the purchase
	 */
	abstract fun onBuyAction()

	/**
	 * Called only when the 'close' action is invoked by the user, after the activity
	 * has been closed
	 */
	abstract fun onCloseAction()

	/**
	 * Set only when a non-null inventory arrives; purchases are refused until then.
	 */
	private var inventoryReady = false

	override fun getManagedSKUs(): Collection<String> {
		// An activity that finished early in onCreate never sets campaignInfo, so reading it there
		// would throw; finishing returns no SKUs instead.
		return when (isFinishing) {
			true -> listOf()
			false -> listOf(campaignInfo.sku, defaultSKU)
		}
	}

	/**
	 * The SKU of the standard offering, used for the standard price of the campaign
	 */
	abstract val defaultSKU: String

	/**
	 * Handles load errors and timeouts of the campaign page and the actions
	 * of its [DATA_SCHEME] links.
	 */
	val webViewClient: WebViewClient = object : WebViewClient() {

		// Bound to the looper of the thread that creates the activity; with no looper the page
		// timeout is never scheduled.
		val handler: Handler? = Looper.myLooper()?.let { Handler(it) }
		var timeoutActive: Boolean = false
		// One pending check at a time; a finished activity shows no error page.
		val timeoutCheck = Runnable { if (timeoutActive && !isFinishing) loadErrorPage(false) }


		override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
			Log.e(TAG, "failingUrl=${request?.url?.path} code=${errorResponse?.statusCode} desc=${errorResponse?.reasonPhrase}")
			// Reacts only to the main page URL, so failed subresources don't replace the page;
			// HTTP errors count as a server error, not a lost connection.
			if (request?.url?.toString() == view?.url) loadErrorPage(false)
		}

		override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
			Log.e(TAG, "failingUrl=$failingUrl code=$errorCode desc=$description")
			if (failingUrl == view?.url) loadErrorPage(true)
		}

		override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
			// Forwards to the older overload; a missing code, description or URL becomes 0 or "".
			onReceivedError(view, error?.errorCode ?: 0, error?.description?.toString() ?: "", request?.url?.toString() ?: "")
		}

		override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
			super.onPageStarted(view, url, favicon)
			// Each page start re-arms the 30000 ms check, replacing an earlier page's; onPageFinished
			// clears the flag, so the error page shows only if loading is still pending then.
			timeoutActive = true
			handler?.removeCallbacks(timeoutCheck)
			handler?.postDelayed(timeoutCheck, TIMEOUT)
		}

		override fun onPageFinished(view: WebView?, url: String?) {
			super.onPageFinished(view, url)
			timeoutActive = false
		}

		override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
			return when (url) {
				// A null URL is consumed so the WebView loads nothing.
				null -> return true
				else -> interceptUrl(url)
			}
		}

		@Suppress("MagicNumber")
		fun loadErrorPage(noConnection: Boolean) {
			// Asset base URL lets the relative octopus-v2.png resolve from the app's assets; the
			// Close link has three segments so interceptUrl accepts it.
			findViewById<WebView>(R.id.webView)!!.loadDataWithBaseURL("file:///android_asset/", """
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
                    <h3>${getString(if (noConnection) R.string.refresh_no_network else R.string.ErrorContactingApplicationServer)}</h3>
                    <a class="button" href="$DATA_SCHEME$CLOSE_ACTION/0/no-network-connection">${getString(R.string.Close)}</a>
                </body>
                </html>
            """.trimIndent(), "text/html", null, null)
			onLoadError(noConnection)
		}

		override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
			return when (request) {
				null -> return true
				else -> interceptUrl(request.url.toString())
			}
		}

		@Suppress("ReturnCount")
		fun interceptUrl(url: String): Boolean {
			if (!url.startsWith(DATA_SCHEME)) return false
			val actionItems = url.drop(DATA_SCHEME.length).split("/")
			if (actionItems.size != 3) {
				Log.e(TAG, "clickable item has a malformed action list: $actionItems")
				return false
			}
			val (action, param, campaignId) = actionItems
			// Recorded before dispatch, so an unknown action still updates it, and the URL is
			// still consumed.
			htmlCampaignId = campaignId
			when (action) {
				BUY_ACTION -> {
					launchPurchaseFlow(param, campaignId)
					onBuyAction()
				}
				SKIP_ACTION -> {
					// finish comes first, matching the contract that skip and close callbacks run
					// after the activity has closed.
					finish()
					onSkipAction()
				}
				CLOSE_ACTION -> {
					finish()
					onCloseAction()
				}
			}
			return true
		}

	}

	fun toggleLoading(loading: Boolean) {
		findViewById<FrameLayout>(R.id.loader)!!.visibility = when (loading) {
			true -> View.VISIBLE
			false -> View.GONE
		}
	}

	@Suppress("UndocumentedPublicFunction")
	override fun onCreate(savedInstanceState: Bundle?) {
		// Both the data URI and the campaign extra are required; super.onCreate is still called,
		// as Android requires, before the activity closes.
		if (intent?.data == null || intent?.extras?.containsKey(EXTRA_CAMPAIGN) != true) {
			Log.e(TAG, "activity started without providing campaign info")
			finish()
			super.onCreate(savedInstanceState)
		} else {
			app = intent?.data?.lastPathSegment ?: ""
			val campaignJson = intent?.extras?.getString(EXTRA_CAMPAIGN)
			val extra = try {
				Gson().fromJson(campaignJson, CampaignInfo::class.java)
			} catch (e: JsonSyntaxException) {
				Log.e(TAG, "malformed campaign json", e)
				null
			} ?: run {
				// Malformed JSON, or a null or empty extra that parses to null: the activity closes.
				finish()
				super.onCreate(savedInstanceState)
				return
			}
			campaignInfo = extra
			// Trimmed so the values match SKU IDs and locale language codes exactly.
			campaignInfo.campaignId = campaignInfo.campaignId.trim()
			campaignInfo.sku = campaignInfo.sku.trim()
			campaignInfo.languages = campaignInfo.languages.map { it.trim() }

			setContentView(R.layout.activity_promo_web)

			// The client is attached before anything loads; the campaign URL loads only once the
			// inventory is available.
			findViewById<WebView>(R.id.webView)!!.webViewClient = webViewClient
			findViewById<WebView>(R.id.webView)!!.settings.javaScriptEnabled = true

			findViewById<WebView>(R.id.webView)!!.webChromeClient = object : WebChromeClient() {
				override fun onProgressChanged(view: WebView?, newProgress: Int) {
					// The loader stays visible until the page reports full progress.
					if (newProgress == 100) {
						toggleLoading(false)
					}
				}
			}
			toggleLoading(true)

			// campaignInfo is set before this call, so getManagedSKUs can read it from here on.
			super.onCreate(savedInstanceState)
		}
	}

	override fun onConsumeCompleted(purchase: Purchase?) {
		// do nothing, we don't consume anything explicitly
	}

	override fun setWaitScreen(set: Boolean) {
		// do nothing, we don't use any wait screens
	}

	/**
	 * Every billing error closes the activity after the subclass is notified.
	 */
	override fun complain(message: IabResult) {
		onBillingError(message)
		finish()
	}

	override fun onInventoryAvailable(inventory: Inventory?) {
		// Inventory that arrives after the activity started finishing is ignored.
		if (isFinishing) return
		inventory?.let {
			inventoryReady = true
			inv = inventory
			val defaultSkuDetails = inventory.getSkuDetails(defaultSKU)
			val campaignSkuDetails = inventory.getSkuDetails(campaignInfo.sku)

			// use en language if the device language is not among the supported ones for the promo
			var language = Locale.getDefault().language
			if (!campaignInfo.languages.contains(language)) {
				language = "en"
			}

			// With an introductory price both prices come from the campaign SKU; otherwise the
			// default SKU's price is shown against the campaign SKU's price, e.g. 29.99 vs 19.99.
			val standardPrice: String? = when (campaignInfo.hasIntroductoryPrice) {
				true -> campaignSkuDetails?.priceValue
				else -> defaultSkuDetails?.priceValue
			}

			val discountedPrice: String? = when (campaignInfo.hasIntroductoryPrice) {
				true -> campaignSkuDetails?.introductoryPriceValue
				else -> campaignSkuDetails?.priceValue
			}

			// A missing SKU detail is inserted as the text "null".
			findViewById<WebView>(R.id.webView)!!.loadUrl("$BASE_URL/$language/campaignsMobile-$app/?sku=${campaignInfo.sku}&campaignId=${campaignInfo.campaignId}&standardPrice=$standardPrice&discountedPrice=$discountedPrice&currency=${campaignSkuDetails?.currencyCode}&discount=${campaignInfo.discount}")

			onInventoryLoaded()

		}
	}

	override fun onPurchaseCompleted(purchase: Purchase) {
		// A rejected purchase leaves completedPurchase unset and skips onFinishedPurchasing.
		if (!isPurchaseValid(purchase)) {
			Toast.makeText(this, R.string.iab_error_purchase_not_valid, Toast.LENGTH_LONG).show()
			return
		}

		setWaitScreen(true)

		completedPurchase = purchase

		onFinishedPurchasing(purchase)
	}

	protected fun launchPurchaseFlow(sku: String, campaignId: String) {
		// Needs billing setup and a loaded inventory; otherwise the user sees an error and the
		// activity closes.
		if (iabHelper?.isSetupDone == true && inventoryReady) {
			launchPurchaseSubscription(sku)
			setWaitScreen(false)
			onPurchaseStarted()
		} else {
			Log.e(TAG, "error setting up iabhelper, try again later!")
			val errorMessage = getString(R.string.backend_unknown_error)
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
			finish()
		}
	}

}

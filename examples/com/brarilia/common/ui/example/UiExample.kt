/*
 * Works the common library's screens and views from a Robolectric test started by main. Run
 * executes named steps in order against one Host activity and its container. Screens that Host or
 * the app start are built from the intents Robolectric recorded. Their results come from the
 * sign-in classes for Facebook and Google and are handed back to Host, which writes each result as
 * a line. Helpers synthesize touch drags, register packages, bind the billing service, read
 * Mixpanel's event database and idle the main looper until a condition holds. Each step removes
 * the views or fragment it used, because later steps reuse the container.
 */
package com.brarilia.common.ui.example

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.vending.billing.StandInBillingService
import com.android.vending.billing.StandInCheckoutActivity
import com.brarilia.common.R
import com.brarilia.common.authentication.FacebookConnectActivity
import com.brarilia.common.authentication.GoogleConnectActivity
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.utils.TamperPrevention
import com.brarilia.common.promo.BasePromoWebActivity
import com.brarilia.common.tracking.TrackingManager
import com.brarilia.common.ui.DrawerBuilder
import com.brarilia.common.ui.dialogs.BrariliaDialog
import com.brarilia.common.ui.dialogs.RateMeDialogUtils
import com.brarilia.common.ui.dialogs.utils.DialogUtils
import com.brarilia.common.ui.promotedapps.BrariliaAppsFragment
import com.brarilia.common.ui.ux.ElasticListView
import com.brarilia.common.ui.ux.ElasticScrollView
import com.brarilia.common.ui.ux.IOnScrollListener
import com.brarilia.common.ui.ux.ParallaxListView
import com.brarilia.common.ui.ux.ParallaxScrollViewDashboard
import com.facebook.FacebookSdk
import com.facebook.StandInFacebook
import com.facebook.login.StandInFacebookLogin
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.auth.api.signin.StandInGoogleSignIn
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The common library's screens and views, used as the app and its user would: Facebook and Google
 * connect (against the stand-ins for Facebook's and Google's sign-in), the navigation drawer, the
 * rate-me and no-network dialogs, the promoted apps list, the elastic and parallax views and a
 * campaign page with its purchase (billing stand-in: unpaid). Prints what comes back.
 */
object UiExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore runs Run under Robolectric, and failures are printed with their traces.
        val result = JUnitCore().run(Run::class.java)
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        // The exit status is 1 when any step threw.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** The app's screen: hosts the library's views and gets the connect screens' results and drawer clicks. */
    class Host : FragmentActivity(), DrawerBuilder.DrawerClickListener {
        /**
         * The container gets a generated id so fragment transactions can target it.
         */
        lateinit var container: FrameLayout
        /**
         * Drawer click ids are kept in click order.
         */
        val clicks = mutableListOf<Int>()
        val results = mutableListOf<String>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            container = FrameLayout(this).apply { id = View.generateViewId() }
            setContentView(container)
        }

        override fun onDrawerClickListener(drawerItem: View, drawerItemID: Int) {
            clicks += drawerItemID
        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // Extras keys are sorted so the printed map has a stable order; a result without
            // extras prints null.
            results += "request $requestCode: ${if (resultCode == RESULT_OK) "OK" else "CANCELED"} ${data?.extras?.let { e -> e.keySet().sorted().associateWith { e.get(it) } }}"
        }
    }

    /** The app's campaign page: what it does on each event of the page and the purchase. */
    class Promo : BasePromoWebActivity() {
        val events = mutableListOf<String>()
        override val defaultSKU = "vpn_year"
        override fun getDeveloperPayload() = "promo-payload"
        override fun onPurchaseStarted() { events += "purchase started" }
        override fun onInventoryLoaded() { events += "inventory loaded" }
        override fun onBillingError(message: IabResult) { events += "billing error: ${message.message}" }
        /**
         * A purchase counts only if its payload equals the one getDeveloperPayload supplies.
         */
        override fun isPurchaseValid(purchase: Purchase) = purchase.developerPayload == "promo-payload"
        override fun onFinishedPurchasing(purchaseData: Purchase) { events += "purchased ${purchaseData.sku}" }
        override fun onLoadError(noConnection: Boolean) { events += "load error (no connection: $noConnection)" }
        override fun onSkipAction() { events += "skip" }
        override fun onBuyAction() { events += "buy" }
        override fun onCloseAction() { events += "close" }

        /**
         * The view is looked up on every access, and !! fails if the layout has no webView.
         */
        val webView: WebView get() = findViewById<WebView>(R.id.webView)!!

        /** The user taps a link of the page (the web renderer can't run here: the tap reaches the client as the WebView passes it). */
        fun tap(url: String) = webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    /** The app's dashboard: holds the parts ParallaxScrollViewDashboard finds by id, as its layout would. */
    class Dashboard(context: Context) : ParallaxScrollViewDashboard(context) {
        /**
         * The max overscroll is 120 px, and the id is the one the dashboard looks up for its
         * scroll view.
         */
        val scrollView = ElasticScrollView(context, maxOverscroll(120)).apply { id = R.id.pxscrollview_elastic_scrollview }

        /**
         * These views are built in code rather than inflated, so onFinishInflate is called by hand
         * at the end; without it, the base class's hook that runs after inflation would never run.
         */
        init {
            addView(stub(R.id.pxscrollview_top_overscroll_bg_stub))
            // The bottom background starts at height 0 and is pinned to the bottom edge.
            addView(View(context).apply { id = R.id.pxscrollview_bottom_overscsroll_bg_view },
                LayoutParams(LayoutParams.MATCH_PARENT, 0).apply { addRule(ALIGN_PARENT_BOTTOM) })
            scrollView.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(stub(R.id.pxscrollview_header_stub))
                addView(stub(R.id.pxscrollview_content_stub))
                // This makes the content tall enough to leave room for scrolling.
                minimumHeight = 3000
            })
            addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(stub(R.id.pxscrollview_toolbar_stub))
            addView(stub(R.id.pxscrollview_nofitication_bar_stub))
            onFinishInflate()
        }

        /**
         * Stubs start empty, and inflateInnerLayouts later gives them their layouts.
         */
        private fun stub(stubId: Int) = ViewStub(context).apply { id = stubId }
    }

    /** Records what a scrolling view reports: the lowest and highest scroll position and the number of reports. */
    class ScrollRecorder : IOnScrollListener {
        var reports = 0
        /**
         * Both bounds start at 0, so the printed range always includes 0: reports of -60 and -120
         * give minY -120 and maxY 0.
         */
        var minY = 0
        var maxY = 0
        override fun onScrollChanged(view: View, l: Int, t: Int, oldl: Int, oldt: Int) = record(t)
        /**
         * Plain scroll changes and overscrolls both feed the same vertical record.
         */
        override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) = record(scrollY)
        private fun record(y: Int) { reports++; minY = minOf(minY, y); maxY = maxOf(maxY, y) }
        override fun toString() = "$reports reports, scrollY from $minY to $maxY"
    }

    /** The attributes a layout would give: maxOverscrollDistance in pixels. */
    fun maxOverscroll(px: Int): AttributeSet =
        Robolectric.buildAttributeSet().addAttribute(R.attr.maxOverscrollDistance, "${px}px").build()

    /** The user's finger drags [dy] pixels down (negative: up) over [view], in small steps. */
    fun drag(view: View, dy: Float) {
        // Every event shares down time t, and event times advance 16 ms per step.
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        var y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // There are 20 moves of dy/20 each: for dy = 600 that is 30 px per move, ending 600 px
        // below the centre, with the up event at t + 336 ms.
        for (i in 1..20) {
            y += dy / 20
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 21 * 16L, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Idles the main looper until [done] or 20 s passed (background work answers there). */
    fun idleUntil(done: () -> Boolean) {
        // At the 20-second deadline it returns quietly instead of throwing, so callers print
        // whatever state was reached.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A final idle runs whatever the last round posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    const val CLIENT_ID = "123-standin.apps.googleusercontent.com"
    /**
     * The same token initializes TrackingManager and filters the event rows read back, so the two
     * must match.
     */
    const val MIXPANEL_TOKEN = "standin-mixpanel-token"

    fun host(): Host = Robolectric.buildActivity(Host::class.java).setup().get()

    /** Opens the screen [from] started (for a result or not) as Android would. */
    fun <T : Activity> open(from: Activity, type: Class<T>, forResult: Boolean): ActivityController<T> {
        // This consumes the recorded intent. When nothing was started, .intent on the null
        // for-result entry throws at once.
        val intent = if (forResult) shadowOf(from).nextStartedActivityForResult.intent else shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Hands [screen]'s result back to [host], as Android does when the screen finishes. */
    fun returnResult(host: Activity, screen: Activity, requestCode: Int) =
        shadowOf(host).callOnActivityResult(requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

    /** Sets up the Facebook SDK as the app does at its start (Android has granted the app's INTERNET permission). */
    fun initFacebook() {
        // The permission is granted before sdkInitialize runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
    }

    /** Binds the billing stand-in where the purchase base looks for Play's billing service, with the campaign's products on sale. */
    fun bindBilling() {
        val app = RuntimeEnvironment.getApplication()
        // vpn_year is the page's defaultSKU and vpn_year_spring the campaign's product. The price
        // figures are passed to offer unchanged.
        StandInBillingService.offer("subs", "vpn_year", "VPN year", 59_990_000, "EUR")
        StandInBillingService.offer("subs", "vpn_year_spring", "VPN year (spring offer)", 35_990_000, "EUR")
        // A bind with TamperPrevention.getServiceIntent() then connects to the binder of a
        // StandInBillingService built by setupService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(TamperPrevention.getServiceIntent(),
            ComponentName(app, StandInBillingService::class.java),
            Robolectric.setupService(StandInBillingService::class.java).onBind(null))
    }

    /**
     * The campaign extra is JSON whose campaignId matches the one in the buy and skip links tapped
     * later.
     */
    fun campaignIntent(context: Context): Intent = Intent(context, Promo::class.java)
        .setData(Uri.parse("https://www.vendor.example/campaigns/vpn"))
        .putExtra(BasePromoWebActivity.EXTRA_CAMPAIGN,
            """{"sku":" vpn_year_spring ","discount":40,"campaignId":"spring-2024","hasIntroductoryPrice":false,"languages":["en","de"]}""")

    /** Makes [packageName] an app installed on the device, with a launcher screen. */
    fun install(packageName: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The launcher ResolveInfo lets a query for the package's launcher screen resolve, to an
        // activity named after the package plus ".Main".
        pm.installPackage(PackageInfo().apply { this.packageName = packageName })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" } })
    }

    /** The app's events queued for its Mixpanel project (sent on Mixpanel's next flush), as "name action=…". */
    fun mixpanelEvents(context: Context, token: String): List<String> {
        val file = context.getDatabasePath("mixpanel")
        // No database file means nothing has been tracked yet.
        if (!file.exists()) return emptyList()
        // If the events table does not exist yet, the return inside use() closes the database and
        // gives an empty list. toList() runs inside the cursor's use block, so the lazy sequence
        // is read before the cursor closes.
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'events'") == 0L) return emptyList()
            // The rows are read in queue order for this token alone. Events named with a leading $
            // are left out, and a missing action prints as empty.
            db.rawQuery("SELECT data FROM events WHERE token = ? ORDER BY _id", arrayOf(token)).use { c ->
                generateSequence { if (c.moveToNext()) JSONObject(c.getString(0)) else null }
                    .filter { !it.getString("event").startsWith("$") }
                    .map { "${it.getString("event")} action=${it.getJSONObject("properties").optString("action")}" }.toList()
            }
        }
    }

    fun shownDialog(host: FragmentActivity): BrariliaDialog? {
        // The idle first lets a pending dialog transaction commit before the lookup; null means no
        // dialog is shown.
        shadowOf(Looper.getMainLooper()).idle()
        return host.supportFragmentManager.findFragmentByTag(BrariliaDialog.TAG) as BrariliaDialog?
    }

    /**
     * Gives null when the view is null or has no such id; a view found under the id that is not a
     * TextView throws on the cast.
     */
    fun text(view: View?, id: Int) = (view?.findViewById<View>(id) as TextView?)?.text?.toString()

    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], application = android.app.Application::class, qualifiers = "w411dp-h891dp",
        shadows = [StandInFacebook.ShadowGraphRequest::class, StandInGoogleSignIn.ShadowGoogleSignInClient::class,
            StandInGoogleSignIn.ShadowGoogleAuthUtil::class])
    class Run {
        private fun step(name: String, block: () -> Unit) {
            println("== $name")
            // Earlier steps' recorded intents are cleared, so each step reads only what it
            // started.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
            block()
        }

        @Test
        fun run() {
            val app = RuntimeEnvironment.getApplication()
            initFacebook()
            val host = host()

            step("Facebook connect: log in") {
                // Request code 1 must match the one passed to returnResult below.
                FacebookConnectActivity.newInstanceForResult(host, 1)
                val screen = open(host, FacebookConnectActivity::class.java, true).get()
                // The connect screen starts Facebook's login dialog for a result, and
                // receiveResult answers it with the logged-in account.
                val login = shadowOf(screen).nextStartedActivityForResult
                println("login dialog: ${login.intent.component?.className}")
                shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK,
                    StandInFacebookLogin.logIn(login.intent, "ana@example.org", "Ana", "Silva"))
                // The screen finishes on its own after handling the login; only then are its
                // result code and intent final.
                idleUntil { screen.isFinishing }
                returnResult(host, screen, 1)
                println("result: ${host.results.last()}")
            }

            step("Facebook connect: share a link with a quote") {
                FacebookConnectActivity.newInstanceOfShareOnFacebook(host, "My connection is private now", "https://vpn.example/")
                // The share screen is started without a result, hence false.
                val screen = open(host, FacebookConnectActivity::class.java, false).get()
                val dialog = shadowOf(screen).nextStartedActivityForResult
                shadowOf(screen).receiveResult(dialog.intent, Activity.RESULT_OK, StandInFacebook.share(dialog.intent))
                idleUntil { screen.isFinishing }
                println("toast: ${ShadowToast.getTextOfLatestToast()}; wall: ${StandInFacebook.posts()}")
            }

            step("Google connect: the sign-in fails") {
                GoogleConnectActivity.newInstanceForResult(host, CLIENT_ID, 2)
                val screen = open(host, GoogleConnectActivity::class.java, true).get()
                // The sign-in screen is started after background work, so the run waits for its
                // intent. peek does not consume it; the next line does.
                idleUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
                val signIn = shadowOf(screen).nextStartedActivityForResult
                // The answer is a failure with SIGN_IN_FAILED status.
                shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                    StandInGoogleSignIn.fail(GoogleSignInStatusCodes.SIGN_IN_FAILED))
                idleUntil { screen.isFinishing }
                returnResult(host, screen, 2)
                println("toast: ${ShadowToast.getTextOfLatestToast()}; result: ${host.results.last()}")
            }

            step("Google connect: silent sign-in needs the person, then the sign-in screen") {
                GoogleConnectActivity.newInstanceForResult(host, CLIENT_ID, 3)
                val screen = open(host, GoogleConnectActivity::class.java, true).get()
                idleUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
                val signIn = shadowOf(screen).nextStartedActivityForResult
                shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, StandInGoogleSignIn.signIn("ana@gmail.example", "Ana Silva"))
                idleUntil { screen.isFinishing }
                returnResult(host, screen, 3)
                println("result: ${host.results.last()}")
            }

            step("Google connect again: silent sign-in") {
                GoogleConnectActivity.newInstanceForResult(host, CLIENT_ID, 4)
                val screen = open(host, GoogleConnectActivity::class.java, true).get()
                // This time no answer is fed in, so the screen has to finish without one; the
                // printed peek shows whether it still started a sign-in screen.
                idleUntil { screen.isFinishing }
                returnResult(host, screen, 4)
                println("sign-in screen shown: ${shadowOf(screen).peekNextStartedActivityForResult() != null}; result: ${host.results.last()}")
            }

            step("Navigation drawer") {
                // Children of contentLayout follow the add calls, and the clicks below choose
                // children by index, so reordering those calls changes what gets clicked.
                val drawer = DrawerBuilder(host)
                    .addEmptyItem()
                    .setAppName(app.getString(R.string.app_name))
                    .setIcon(R.mipmap.ic_vpn)
                    .setProfileName("Ana Silva")
                    .setProfileEmail("ana@example.org")
                    .setProfilePic(R.mipmap.ic_vpn)
                    .addMenuItem(R.drawable.settings_icon, R.string.goto_settings)
                    .addDivider()
                    .addMenuItem(R.mipmap.ic_antivirus, R.string.promo_av_title)
                    .addEmptyItem()
                    .setAuthBtnText("Sign out")
                    .build(host.container)
                val content = drawer.contentLayout
                // A child without a label counts as a divider if it has a background, otherwise as
                // a spacer.
                println("items: " + (0 until content.childCount).map { content.getChildAt(it) }.joinToString {
                    (it.findViewById<View>(R.id.label) as TextView?)?.text ?: if (it.background != null) "divider" else "spacer"
                })
                println("header: ${text(drawer.mainLayout, R.id.app_name)} / ${text(drawer.mainLayout, R.id.profile_name)} <${text(drawer.mainLayout, R.id.profile_email)}>" +
                    ", buttons: ${text(drawer.mainLayout, R.id.upgrade_button)}, ${text(drawer.mainLayout, R.id.auth_button)}, ${text(drawer.mainLayout, R.id.restore_button)}")
                content.getChildAt(3).performClick()
                content.getChildAt(1).performClick()
                drawer.mainLayout.findViewById<View>(R.id.upgrade_button)!!.performClick()
                println("clicks reported: ${host.clicks} (items by index, buttons by id; upgrade_button = ${R.id.upgrade_button})")
                // The drawer is removed so later steps start from an empty container.
                host.container.removeAllViews()
            }

            step("Rate-me dialog") {
                // Tracking is initialized before the dialog so its button click is queued for this
                // token.
                TrackingManager.initialize(app, MIXPANEL_TOKEN)
                println("may show on a fresh install: ${RateMeDialogUtils.shouldDisplayRateMeDialog(app)}")
                RateMeDialogUtils.setScanSchedulerActivated(app, true)
                RateMeDialogUtils.setDeviceUnlocked(app, true)
                RateMeDialogUtils.setEmailSentToBreachedContact(app, true)
                // The check is printed after the three interactions set above.
                println("may show after 3 interactions: ${RateMeDialogUtils.shouldDisplayRateMeDialog(app)}")
                RateMeDialogUtils.showRateMeDialog(host, R.string.app_name, R.string.promo_vpn_desc, null, "vpn", "dashboard")
                val dialog = shownDialog(host)!!
                println("dialog: ${text(dialog.view, R.id.dialog_title)} - ${text(dialog.view, R.id.dialog_desc)} [${text(dialog.view, R.id.btn_negative)}] [${text(dialog.view, R.id.btn_positive)}]")
                println("may show again right away: ${RateMeDialogUtils.shouldDisplayRateMeDialog(app)}")
                dialog.requireView().findViewById<Button>(R.id.btn_positive)!!.performClick()
                println("opened: ${shadowOf(app).nextStartedActivity?.data}; rated: ${RateMeDialogUtils.isAppRated(app)}; dialog closed: ${shownDialog(host) == null}")
                // Tracking writes to the database in the background, so the run idles until a row
                // appears.
                idleUntil { mixpanelEvents(app, MIXPANEL_TOKEN).isNotEmpty() }
                println("tracked: ${mixpanelEvents(app, MIXPANEL_TOKEN)}")
            }

            step("No-network dialog") {
                DialogUtils.showNoNetworkDialog(host)
                val dialog = shownDialog(host)!!
                println("dialog: ${text(dialog.view, R.id.dialog_title)} - ${text(dialog.view, R.id.dialog_desc)} [${text(dialog.view, R.id.btn_negative)}] [${text(dialog.view, R.id.btn_positive)}]")
                dialog.requireView().findViewById<Button>(R.id.btn_positive)!!.performClick()
                println("opened: ${shadowOf(host).nextStartedActivity?.action}")
            }

            step("Promoted apps") {
                // After this install, one promoted-app row shows Open. The picks below throw
                // NoSuchElementException if no row shows Open or Install.
                install("com.brarilia.optimizer")
                host.supportFragmentManager.beginTransaction()
                    .replace(host.container.id, BrariliaAppsFragment.newInstance("vpn_drawer")).commitNow()
                // commitNow attaches the fragment at once, and the idle lets the list fill before
                // its rows are read.
                shadowOf(Looper.getMainLooper()).idle()
                val list = host.findViewById<ListView>(R.id.list_brarilia_apps)!!
                // Only laid-out children are read, and row 0 is the header.
                val rows = (0 until list.childCount).map { list.getChildAt(it) }
                println("header: ${text(rows[0], R.id.textView)}")
                rows.drop(1).forEach { println("  ${text(it, R.id.title)}: ${text(it, R.id.description)} [${text(it, R.id.action)}]") }
                rows.drop(1).first { text(it, R.id.action) == "Open" }.findViewById<View>(R.id.action)!!.performClick()
                println("open tapped: started ${shadowOf(app).nextStartedActivity?.component?.packageName}")
                rows.drop(1).first { text(it, R.id.action) == "Install" }.findViewById<View>(R.id.action)!!.performClick()
                println("install tapped: started ${shadowOf(app).nextStartedActivity?.data}")
                // The fragment is removed so the container is empty for the next step.
                host.supportFragmentManager.beginTransaction().remove(host.supportFragmentManager.fragments.first()).commitNow()
            }

            step("Elastic and parallax views") {
                // Fifty rows give the lists room to scroll.
                val rows = ArrayAdapter(host, android.R.layout.simple_list_item_1, (1..50).map { "row $it" })
                val lists = listOf(ElasticListView(host, maxOverscroll(120)),
                    ParallaxListView(host, maxOverscroll(80)).apply { addHeaderView(TextView(host).apply { text = "header"; height = 200 }) })
                for (list in lists) {
                    val recorder = ScrollRecorder()
                    list.adapter = rows
                    list.setOnScrollListener(recorder)
                    // Each list replaces the previous one and is laid out by the idle before the
                    // drag, which needs its width and height.
                    host.container.removeAllViews()
                    host.container.addView(list)
                    shadowOf(Looper.getMainLooper()).idle()
                    // A 600 px pull down at the top overscrolls, and the recorder shows how far.
                    drag(list, 600f)
                    println("${list.javaClass.simpleName} (max ${list.maxOverscrollDistance}px) pulled down 600px: $recorder")
                }
                val scroll = ElasticScrollView(host, maxOverscroll(100))
                scroll.addView(View(host).apply { minimumHeight = 3000 })
                val recorder = ScrollRecorder()
                scroll.setOnScrollListener(recorder)
                host.container.removeAllViews()
                host.container.addView(scroll)
                shadowOf(Looper.getMainLooper()).idle()
                drag(scroll, 600f)
                println("ElasticScrollView (max ${scroll.maxOverscrollDistance}px) pulled down 600px: $recorder")

                val dashboard = Dashboard(host)
                host.container.removeAllViews()
                host.container.addView(dashboard)
                // The ids read next, textView for the header and label inside the toolbar, come
                // from these layouts.
                dashboard.inflateInnerLayouts(R.layout.drawer_layout, R.layout.fragment_brarilia_apps_header, R.layout.drawer_spacer,
                    R.layout.drawer_item, R.layout.drawer_divider)
                shadowOf(Looper.getMainLooper()).idle()
                val header = host.findViewById<View>(R.id.textView)!!
                val toolbar = host.findViewById<View>(R.id.label)!!.parent as View
                // Dragging up 400 px scrolls the content; the header offset and toolbar visibility
                // are printed after.
                drag(dashboard.scrollView, -400f)
                println("dashboard scrolled up 400px: scrollY ${dashboard.scrollView.scrollY}, header moved ${header.translationY}px, " +
                    "toolbar ${if (toolbar.visibility == View.VISIBLE) "shown" else "hidden"}")
                // The scroll is reset so the following pull starts at the top.
                dashboard.resetScroll()
                drag(dashboard.scrollView, 600f)
                println("dashboard pulled down 600px: scrollY ${dashboard.scrollView.scrollY} (max ${dashboard.maxOverscrollDistance}), header moved ${header.translationY}px")
                host.container.removeAllViews()
            }

            step("Campaign page with purchase") {
                bindBilling()
                val promo = Robolectric.buildActivity(Promo::class.java, campaignIntent(app)).setup().get()
                // The first event (inventory loaded or a load or billing error) shows that the
                // page and billing setup have answered.
                idleUntil { promo.events.isNotEmpty() }
                println("page: ${shadowOf(promo.webView).lastLoadedUrl}")
                // The buy link starts the purchase through an IntentSender, which Robolectric
                // records as lastIntentSenderRequest.
                println("tap buy link consumed: ${promo.tap("aoe://buy/vpn_year_spring/spring-2024")}")
                val request = shadowOf(promo).lastIntentSenderRequest
                // That IntentSender's intent shows up as the app's next started activity. The
                // checkout screen is only created, and its result is read as set at creation.
                val screen = Robolectric.buildActivity(StandInCheckoutActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
                // The result goes back under the IntentSender request's own code.
                shadowOf(promo).callOnActivityResult(request.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
                idleUntil { promo.isFinishing }
                println("events: ${promo.events}, page closed: ${promo.isFinishing}")
                // A fresh page is opened because the first one finished after the purchase.
                val again = Robolectric.buildActivity(Promo::class.java, campaignIntent(app)).setup().get()
                idleUntil { again.events.isNotEmpty() }
                println("other links: plain https consumed ${again.tap("https://www.vendor.example/terms")}, " +
                    "skip consumed ${again.tap("aoe://skip/0/spring-2024")}; events: ${again.events}, page closed: ${again.isFinishing}")
            }
        }
    }
}

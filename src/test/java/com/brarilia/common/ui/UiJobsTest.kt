/*
 * Drives the library's screens, dialogs and scrolling views in a UiExample host the way the app
 * and its user would, on a fixed w411dp-h891dp screen. Facebook graph requests and Google sign-in
 * calls go through the configured shadows. Each test opens a screen, answers any activity it
 * starts for result with a prepared intent, then checks the result extras, toasts, reported
 * clicks, tracked events or loaded URLs. UiExample.idleUntil is used where a result needs more
 * than one pass of the main looper.
 */
package com.brarilia.common.ui

import com.brarilia.common.keepingTheTestsCrashHandler
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.android.vending.billing.StandInCheckoutActivity
import com.brarilia.common.R
import com.brarilia.common.authentication.FacebookConnectActivity
import com.brarilia.common.authentication.GoogleConnectActivity
import com.brarilia.common.promo.BasePromoWebActivity
import com.brarilia.common.tracking.TrackingManager
import com.brarilia.common.ui.dialogs.RateMeDialogUtils
import com.brarilia.common.ui.dialogs.utils.DialogUtils
import com.brarilia.common.ui.example.UiExample
import com.brarilia.common.ui.example.UiExample.CLIENT_ID
import com.brarilia.common.ui.example.UiExample.Promo
import com.brarilia.common.ui.example.UiExample.ScrollRecorder
import com.brarilia.common.ui.promotedapps.BrariliaAppsFragment
import com.brarilia.common.ui.promotedapps.PromotedAppItem
import com.brarilia.common.ui.ux.ElasticListView
import com.brarilia.common.ui.ux.ElasticScrollView
import com.brarilia.common.ui.ux.IOverscrollable
import com.brarilia.common.ui.ux.ParallaxListView
import com.facebook.AccessToken
import com.facebook.StandInFacebook
import com.facebook.login.StandInFacebookLogin
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.auth.api.signin.StandInGoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** One test per job of the common library's screens and views, driven as the app and its user do. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class, qualifiers = "w411dp-h891dp",
    shadows = [StandInFacebook.ShadowGraphRequest::class, StandInGoogleSignIn.ShadowGoogleSignInClient::class,
        StandInGoogleSignIn.ShadowGoogleAuthUtil::class])
class UiJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the host activity is built once per test on first use.
     */
    private val host by lazy { UiExample.host() }

    @Test
    fun facebookConnectLogsInAndSharesALink() {
        UiExample.initFacebook()
        // Starts the connect screen for result from the host with request code 7; the test then
        // opens the activity the host started.
        FacebookConnectActivity.newInstanceForResult(host, 7)
        val login = UiExample.open(host, FacebookConnectActivity::class.java, true).get()
        val dialog = shadowOf(login).nextStartedActivityForResult.intent
        // The Facebook login dialog the screen starts is answered with a logged-in result built
        // for that same intent.
        shadowOf(login).receiveResult(dialog, Activity.RESULT_OK, StandInFacebookLogin.logIn(dialog, "bo@example.org", "Bo", "Lind"))
        UiExample.idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The result carries the Facebook SDK's current access token and the account's e-mail.
        assertEquals(AccessToken.getCurrentAccessToken().token, shadowOf(login).resultIntent.getStringExtra(FacebookConnectActivity.FACEBOOK_TOKEN_EXTRA))
        assertEquals("bo@example.org", shadowOf(login).resultIntent.getStringExtra(FacebookConnectActivity.FACEBOOK_EMAIL_EXTRA))

        // Share mode gets a quote and a link. The share dialog's success leads to the success
        // toast, and the single recorded post has exactly that link and quote.
        FacebookConnectActivity.newInstanceOfShareOnFacebook(host, "Private at last", "https://vpn.example/share")
        val share = UiExample.open(host, FacebookConnectActivity::class.java, false).get()
        val shareDialog = shadowOf(share).nextStartedActivityForResult.intent
        shadowOf(share).receiveResult(shareDialog, Activity.RESULT_OK, StandInFacebook.share(shareDialog))
        UiExample.idleUntil { share.isFinishing }
        assertEquals(app.getString(R.string.post_to_facebook_success_message), ShadowToast.getTextOfLatestToast())
        val post = StandInFacebook.posts().single()
        assertEquals("https://vpn.example/share" to "Private at last", post.getString("link") to post.getString("quote"))
    }

    @Test
    fun googleConnectSignsInSilentlyOrOnItsScreenAndShowsErrors() {
        // Opens the Google connect screen and waits until it either finishes by itself or starts a
        // sign-in. A null answer means the test expects the screen to finish with no sign-in
        // shown.
        fun connect(requestCode: Int, answer: (() -> Intent)?): Activity {
            GoogleConnectActivity.newInstanceForResult(host, CLIENT_ID, requestCode)
            val screen = UiExample.open(host, GoogleConnectActivity::class.java, true).get()
            UiExample.idleUntil { screen.isFinishing || shadowOf(screen).peekNextStartedActivityForResult() != null }
            if (answer != null) {
                val signIn = shadowOf(screen).nextStartedActivityForResult.intent
                shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, answer())
                UiExample.idleUntil { screen.isFinishing }
            }
            assertTrue(screen.isFinishing)
            return screen
        }
        // A failed sign-in finishes with RESULT_CANCELED and the request-error toast.
        val failed = connect(1) { StandInGoogleSignIn.fail(GoogleSignInStatusCodes.SIGN_IN_FAILED) }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).resultCode)
        assertEquals(app.getString(R.string.gpc_request_error), ShadowToast.getTextOfLatestToast())

        // A successful sign-in returns the e-mail and a token starting with "ya29."
        val first = connect(2) { StandInGoogleSignIn.signIn("bo@gmail.example", "Bo Lind") }
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        assertEquals("bo@gmail.example", shadowOf(first).resultIntent.getStringExtra(GoogleConnectActivity.GOOGLE_EMAIL_EXTRA))
        val token = shadowOf(first).resultIntent.getStringExtra(GoogleConnectActivity.GOOGLE_TOKEN_EXTRA)
        assertTrue(token!!.startsWith("ya29."))

        // The third connect shows no sign-in screen yet returns the same token, so the earlier
        // sign-in is reused.
        val silent = connect(3, null)
        assertEquals(token, shadowOf(silent).resultIntent.getStringExtra(GoogleConnectActivity.GOOGLE_TOKEN_EXTRA))
    }

    @Test
    fun drawerIsBuiltIntoTheHostAndReportsClicks() {
        // Builds four children into the host's container: an empty item, the settings item, a
        // divider and the item with the cross-promo id.
        val drawer = DrawerBuilder(host).addEmptyItem().setProfileName("Bo").setProfileEmail("bo@example.org")
            .addMenuItem(R.drawable.settings_icon, R.string.goto_settings).addDivider()
            .addMenuItem(R.mipmap.ic_vpn, R.string.promo_vpn_title, R.id.vpn_cross_promo)
            .build(host.container)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(drawer.mainLayout, host.container.getChildAt(0))
        assertEquals(4, drawer.contentLayout.childCount)
        host.findViewById<View>(R.id.vpn_cross_promo)!!.performClick()
        drawer.contentLayout.getChildAt(1).performClick()
        drawer.mainLayout.findViewById<View>(R.id.auth_button)!!.performClick()
        // The clicks come back in click order. The second menu item reports 1 and the first
        // reports 0, matching the order they were added; the auth button reports its view id.
        assertEquals(listOf(1, 0, R.id.auth_button), host.clicks)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawerTakesAProfilePicThatDecodesToNothing() {
        // Native graphics mode makes the drawable really decode. A resource that yields no bitmap
        // hides profile_pic rather than showing an empty picture.
        val drawer = DrawerBuilder(host).setProfilePic(androidx.appcompat.R.drawable.abc_ic_ab_back_material).build(host.container)
        assertEquals(View.GONE, drawer.mainLayout.findViewById<View>(R.id.profile_pic)!!.visibility)
    }

    @Test
    fun rateMeDialogShowsWhenAllowedAndTracksTheChoice() {
        // Tracking is initialised with the token that mixpanelEvents reads back at the end.
        keepingTheTestsCrashHandler { TrackingManager.initialize(app, "standin-mixpanel-token") }
        repeat(3) { RateMeDialogUtils.increaseNoOfUserInteractions(app) }
        assertTrue(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
        // "vpn" and "home" become the prefix of the tracked event name, as in
        // "vpn_home_RateMeDialog_Click".
        RateMeDialogUtils.showRateMeDialog(host, R.string.app_name, R.string.promo_vpn_desc, null, "vpn", "home")
        val dialog = UiExample.shownDialog(host)!!
        // Showing the dialog makes it no longer due, even though the interaction count is
        // unchanged.
        assertFalse(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
        dialog.requireView().findViewById<Button>(R.id.btn_negative)!!.performClick()
        assertNull(UiExample.shownDialog(host))
        assertFalse(RateMeDialogUtils.isAppRated(app))
        // The event arrives after more than one looper pass, so the test waits until it exists
        // before comparing the whole list.
        UiExample.idleUntil { UiExample.mixpanelEvents(app, "standin-mixpanel-token").isNotEmpty() }
        assertEquals(listOf("vpn_home_RateMeDialog_Click action=negative"), UiExample.mixpanelEvents(app, "standin-mixpanel-token"))
    }

    @Test
    fun noNetworkDialogOffersTheSettings() {
        DialogUtils.showNoNetworkDialog(R.string.refresh_no_network, host)
        val dialog = UiExample.shownDialog(host)!!
        assertEquals(app.getString(R.string.refresh_no_network), UiExample.text(dialog.view, R.id.dialog_desc))
        // The positive button opens the system Settings screen and dismisses the dialog.
        dialog.requireView().findViewById<Button>(R.id.btn_positive)!!.performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host).nextStartedActivity.action)
        assertNull(UiExample.shownDialog(host))
    }

    @Test
    fun promotedAppsListsTheOtherAppsAndOpensOrInstallsThem() {
        // Only this package counts as installed, so its row says "Open" and the others say
        // "Install".
        UiExample.install("com.brarilia.passwordmanager")
        host.supportFragmentManager.beginTransaction().replace(host.container.id, BrariliaAppsFragment.newInstance("test")).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val list = host.findViewById<ListView>(R.id.list_brarilia_apps)!!
        // Child 0 of the list is the header, so app rows start at index 1.
        val rows = (1 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Antivirus Security" to "Install", "Optimizer" to "Install", "QR Code Scanner" to "Install", "Password Manager" to "Open"),
            rows.map { UiExample.text(it, R.id.title) to UiExample.text(it, R.id.action) })
        rows[3].findViewById<View>(R.id.action)!!.performClick()
        assertEquals("com.brarilia.passwordmanager", shadowOf(app).nextStartedActivity.component?.packageName)
        // An "Install" tap opens the store page for that package. The fragment's source "test"
        // goes into the URL-encoded referrer as utm_source, and utm_medium is "crosslink".
        rows[1].findViewById<View>(R.id.action)!!.performClick()
        assertEquals("http://play.google.com/store/apps/details?id=com.brarilia.optimizer&referrer=utm_source%3Dtest%26utm_medium%3Dcrosslink",
            shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun promotedAppsKeepTheirSourceHeaderAndAppsWhenRecreated() {
        val screen = Robolectric.buildActivity(UiExample.Host::class.java).setup()
        val apps = listOf(PromotedAppItem("com.brarilia.optimizer", "Optimizer", "Frees up storage.", R.mipmap.ic_optimizer))
        screen.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, BrariliaAppsFragment.newInstance("drawer", "Try these", apps)).commitNow()
        // After recreate, the source "drawer", the header text and the given app list must all
        // survive; the store link proves the source did.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val list = screen.get().findViewById<ListView>(R.id.list_brarilia_apps)!!
        assertEquals("Try these", UiExample.text(list.getChildAt(0), R.id.textView))
        assertEquals(listOf("Optimizer"), (1 until list.childCount).map { UiExample.text(list.getChildAt(it), R.id.title) })
        list.getChildAt(1).findViewById<View>(R.id.action)!!.performClick()
        assertEquals("http://play.google.com/store/apps/details?id=com.brarilia.optimizer&referrer=utm_source%3Ddrawer%26utm_medium%3Dcrosslink",
            shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun elasticAndParallaxViewsOverscrollUpToTheirMaximumAndReportScrolling() {
        // Three views with maximum overscrolls of 90, 70 and 50. Each view has content to scroll:
        // a 4000-tall child, or 60 rows plus, for the parallax list, a 150-high header.
        val scroll = ElasticScrollView(host, UiExample.maxOverscroll(90)).apply { addView(View(host).apply { minimumHeight = 4000 }) }
        val list = ElasticListView(host, UiExample.maxOverscroll(70))
        val parallax = ParallaxListView(host, UiExample.maxOverscroll(50)).apply { addHeaderView(TextView(host).apply { height = 150 }) }
        for ((view, max) in listOf(scroll to 90, list to 70, parallax to 50)) {
            if (view is ListView) view.adapter = ArrayAdapter(host, android.R.layout.simple_list_item_1, (1..60).map { "row $it" })
            val recorder = ScrollRecorder()
            (view as IOverscrollable).setOnScrollListener(recorder)
            // Each view replaces the previous one in the container, so only one is measured and
            // dragged at a time.
            host.container.removeAllViews()
            host.container.addView(view)
            shadowOf(Looper.getMainLooper()).idle()
            UiExample.drag(view, 800f)
            // Dragging 800 down from the top must stop at the view's maximum; for example, the
            // list reports a lowest scroll of -70, not -800.
            assertEquals(view.javaClass.simpleName, -max, recorder.minY)
        }

        val dashboard = UiExample.Dashboard(host)
        host.container.removeAllViews()
        host.container.addView(dashboard)
        // The two -1 arguments leave those inner layouts out.
        dashboard.inflateInnerLayouts(R.layout.drawer_layout, R.layout.fragment_brarilia_apps_header, -1, R.layout.drawer_item, -1)
        shadowOf(Looper.getMainLooper()).idle()
        // Dragging up by 300 must scroll more than 100. The header text then moves by half the
        // scroll: a scrollY of 200 gives translationY 100.
        UiExample.drag(dashboard.scrollView, -300f)
        val scrolled = dashboard.scrollView.scrollY
        assertTrue(scrolled > 100)
        assertEquals(scrolled * 0.5f, host.findViewById<View>(R.id.textView)!!.translationY, 0.01f)
        // Once the dashboard is scrolled, the label's parent is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, (host.findViewById<View>(R.id.label)!!.parent as View).visibility)
    }

    @Test
    fun promoPageLoadsTheCampaignAndHandlesItsLinks() {
        // Billing is bound before the promo screen opens, so the inventory can load; its load is
        // the first event waited for.
        UiExample.bindBilling()
        val promo = Robolectric.buildActivity(Promo::class.java, UiExample.campaignIntent(app)).setup().get()
        UiExample.idleUntil { promo.events.isNotEmpty() }
        // The page URL is built from the campaign: sku, campaign id, standard and discounted
        // price, currency and discount.
        assertEquals("https://www.vendor.example/en/campaignsMobile-vpn/?sku=vpn_year_spring&campaignId=spring-2024" +
            "&standardPrice=59.99&discountedPrice=35.99&currency=EUR&discount=40", shadowOf(promo.webView).lastLoadedUrl)

        // A buy link is handled (returns true) and starts a billing intent-sender request. Its
        // checkout activity's result is fed back through onActivityResult.
        assertTrue(promo.tap("aoe://buy/vpn_year_spring/spring-2024"))
        val request = shadowOf(promo).lastIntentSenderRequest
        assertNotNull(request)
        val checkout = Robolectric.buildActivity(StandInCheckoutActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        shadowOf(promo).callOnActivityResult(request.requestCode, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        UiExample.idleUntil { promo.isFinishing }
        // The events run inventory loaded, purchase started, buy, then a billing error, after
        // which the screen finishes.
        assertEquals(listOf("inventory loaded", "purchase started", "buy"), promo.events.take(3))
        assertTrue(promo.events[3].startsWith("billing error"))
        assertTrue(promo.isFinishing)

        val closing = Robolectric.buildActivity(Promo::class.java, UiExample.campaignIntent(app)).setup().get()
        UiExample.idleUntil { closing.events.isNotEmpty() }
        // A close link with only one segment is not handled and leaves the screen open. The
        // two-segment form is handled, logs "close" and finishes.
        assertFalse(closing.tap("aoe://close/spring-2024"))
        assertFalse(closing.isFinishing)
        assertTrue(closing.tap("aoe://close/0/spring-2024"))
        assertEquals(listOf("inventory loaded", "close"), closing.events)
        assertTrue(closing.isFinishing)
    }

    @Test
    fun promoPageClosesWithoutACampaignAndFillsInWhatTheCampaignOmits() {
        UiExample.bindBilling()
        // An empty campaign extra makes the screen finish as soon as it is set up.
        val empty = Robolectric.buildActivity(Promo::class.java, UiExample.campaignIntent(app).putExtra(BasePromoWebActivity.EXTRA_CAMPAIGN, "")).setup().get()
        assertTrue(empty.isFinishing)
        // The campaign gives only sku and discount. The URL still carries prices and currency
        // identical to the full campaign's, with an empty campaignId.
        val partial = Robolectric.buildActivity(Promo::class.java, UiExample.campaignIntent(app)
            .putExtra(BasePromoWebActivity.EXTRA_CAMPAIGN, """{"sku":"vpn_year_spring","discount":40,"hasIntroductoryPrice":false}""")).setup().get()
        UiExample.idleUntil { partial.events.isNotEmpty() }
        assertEquals("https://www.vendor.example/en/campaignsMobile-vpn/?sku=vpn_year_spring&campaignId=" +
            "&standardPrice=59.99&discountedPrice=35.99&currency=EUR&discount=40", shadowOf(partial.webView).lastLoadedUrl)
    }
}

/*
 * Checks the rules the licensing jobs rely on: which licence is kept per product, when a licence
 * or subscription counts as expired, and whether a purchase's developer payload matches. The first
 * tests parse server-shaped JSON into License objects with Gson and pass them to
 * LicensesInternalCallback.processLicenses, License.isExpired and Licensing.isSubscriptionValid.
 * The later tests drive TestShop and TestLicenceCheck through the LicensingTest helpers and read
 * the results from the events list that the base class fills from the event bus. All dates are
 * relative to the current time, so the results do not depend on the day the tests run.
 */
package com.brarilia.common.licensing

import com.android.vending.billing.StandInBillingService
import com.brarilia.common.authentication.models.Subscription
import com.brarilia.common.authentication.models.UserProfile
import com.brarilia.common.licensing.events.AskUserToLoginWithEvent
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent.ErrorType
import com.brarilia.common.licensing.events.CheckLicensingStartedEvent
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.licensing.utils.IabHelper
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The licence rules the jobs rest on: best-licence choice, expiry, subscription validity and the payload checks. */
class LicenseRulesTest : LicensingTest() {
    /**
     * Gives the calendar date days from now in the default zone, for example day(0) today and
     * day(-1) yesterday; multiplying by the Long constant keeps the product from overflowing Int.
     */
    private fun day(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + days * 86_400_000L))

    /** A licence as the server sends it (expiry in ISO 8601, with a key). */
    private fun licence(acronym: String, type: String, expiry: String?, expired: Boolean? = null): License = Gson().fromJson(
        JSONObject().put("id", "$acronym-$type-$expiry").put("type", "licenses")
            .put("relationships", JSONObject().put("app", JSONObject().put("data", JSONObject().put("type", "apps").put("id", acronym))))
            .put("attributes", JSONObject().put("type", type).put("key", "KEY-123").put("expiration_date", expiry).put("expired", expired))
            .toString(), License::class.java)

    /**
     * Type outranks expiry: for vpn, paid beats the later-ending eval and free licences, and among
     * the three paid ones the latest expiry, day 20, wins; for av, eval beats a free licence that
     * runs two days longer.
     */
    @Test
    fun bestLicencePerProductIsKeptWithKeyClearedAndExpiryAtTheDaysEnd() {
        // Keyed by product acronym so each product's survivor can be looked up directly.
        val kept = LicensesInternalCallback.processLicenses(listOf(
            licence("vpn", "free", "${day(300)}T10:00:00Z"),
            licence("vpn", "paid", "${day(10)}T10:00:00Z"),
            licence("vpn", "eval", "${day(200)}T10:00:00Z"),
            licence("vpn", "paid", "${day(20)}T10:00:00Z"),
            licence("vpn", "paid", "${day(15)}T10:00:00Z"),
            licence("av", "free", "${day(5)}T10:00:00Z"),
            licence("av", "eval", "${day(3)}T10:00:00Z"),
        )).associateBy { it.productAcronym }
        // Exactly one entry per product seen, and no others.
        assertEquals(setOf("vpn", "av"), kept.keys)
        // The 10:00:00 expiry comes back as 23:59:59 of the same day, and the key from the input
        // is cleared.
        assertEquals(listOf("paid", "${day(20)}T23:59:59Z", ""), kept.getValue("vpn").let { listOf(it.licenseType, it.expirationDateString, it.attributes.key) })
        assertEquals(listOf("eval", "${day(3)}T23:59:59Z", ""), kept.getValue("av").let { listOf(it.licenseType, it.expirationDateString, it.attributes.key) })
    }

    @Test
    fun expiredLicencesAreDroppedAndNeverHideAValidOne() {
        // A licence ending today lasts to the day's end; an expired better one does not push out a valid one.
        val kept = LicensesInternalCallback.processLicenses(listOf(
            licence("vpn", "eval", "${day(0)}T00:00:00Z"),
            licence("vpn", "paid", "${day(-1)}T10:00:00Z"),
            licence("av", "paid", "${day(-2)}T10:00:00Z"),
        ))
        // vpn's eval, ending today at midnight UTC, is kept until the end of the day; yesterday's
        // paid licence is dropped instead of outranking it; av, with only an expired licence, has
        // no entry at all.
        assertEquals(listOf("vpn eval"), kept.map { "${it.productAcronym} ${it.licenseType}" })

        // Expiry follows the date when the server sends no flag.
        assertFalse(licence("vpn", "paid", "${day(1)}T10:00:00Z").isExpired)
        assertTrue(licence("vpn", "paid", "${day(-1)}T10:00:00Z").isExpired)
        // org.json's put with a null value leaves the key out, so this licence has no date at all
        // and counts as expired.
        assertTrue(licence("vpn", "paid", null).isExpired)
        // The server's expired flag wins over the date.
        assertTrue(licence("vpn", "paid", "${day(30)}T10:00:00Z", expired = true).isExpired)
        // The flag also wins the other way: a date a month past still counts as valid when the
        // server says not expired.
        assertFalse(licence("vpn", "paid", "${day(-30)}T10:00:00Z", expired = false).isExpired)
        // A bare License, without any parsed attributes, reports not expired, unlike the parsed
        // licence above that lacks only a date.
        assertFalse(License().isExpired)
    }

    @Test
    fun subscriptionNeedsAWholeDayLeft() {
        // In UTC, so that no daylight-saving change makes a day longer or shorter than 24 hours.
        val zone = TimeZone.getDefault()
        // The default zone is JVM-wide, so it is changed only inside the try and restored in
        // finally, keeping other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // An enabled subscription that ends tomorrow does not yet count as valid.
            assertFalse(Licensing.isSubscriptionValid(Subscription(true, day(1))))
            // Disabled is invalid regardless of a month left.
            assertFalse(Licensing.isSubscriptionValid(Subscription(false, day(31))))
            // An unparseable date yields false rather than an exception.
            assertFalse(Licensing.isSubscriptionValid(Subscription(true, "next month")))
            assertFalse(Licensing.isSubscriptionValid(Subscription(true, null)))
            assertFalse(Licensing.isSubscriptionValid(null))
        } finally {
            // Restore even if an assertion failed.
            TimeZone.setDefault(zone)
        }
    }

    /**
     * The check runs twice: directly through verifyDeveloperPayload, then through a full purchase
     * whose returned payload is altered after checkout.
     */
    @Test
    fun purchaseWithAnotherDeveloperPayloadIsNotCompleted() {
        val purchase = Purchase("inapp", JSONObject().put("productId", ITEM).put("developerPayload", "payload-1").toString(), "")
        // The comparison is exact and case-sensitive.
        assertTrue(Licensing.verifyDeveloperPayload(purchase, "payload-1"))
        assertFalse(Licensing.verifyDeveloperPayload(purchase, "PAYLOAD-1"))

        // Makes the checkout screen return a paid result instead of a cancellation.
        StandInBillingService.paidForTests = true
        val shop = openShop("payload-1")
        shop.buy(ITEM)
        var bought = ""
        // The edit hook rewrites the purchase data in the result intent so that its payload no
        // longer matches the payload the shop sent.
        checkout(shop) { data ->
            bought = data!!.getStringExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA)!!
            data.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, JSONObject(bought).put("developerPayload", "payload-2").toString())
        }
        // Exactly one complaint is reported, and the purchase never reaches onPurchaseCompleted.
        assertEquals(listOf(-1003), shop.complaints.map { it.response })
        assertTrue(shop.purchases.isEmpty())
        // Give the item back to the store.
        shop.consume(Purchase("inapp", bought, ""))
        // Consumption answers on the main looper, so the looper is idled until the callback
        // arrives.
        idleUntil { shop.consumed.isNotEmpty() }
        assertEquals(1, shop.consumed.size)
    }

    @Test
    fun backgroundCheckFailsWithoutTokenTagOrProduct() {
        // setUp cleared TestLicenceCheck.token, so the data holder has an empty token: a started
        // event is posted, then a result with INVALID_OAUTH_TOKEN.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runCheck(checkExtras()))
        assertTrue(events[0] is CheckLicensingStartedEvent)
        assertEquals(ErrorType.INVALID_OAUTH_TOKEN, (events[1] as CheckLicensingResultsEvent).error)
        // Cleared so that the next check's events are indexed from zero again.
        events.clear()

        // The token is read by getDataHolder on each check.
        TestLicenceCheck.token = login()
        // A tag other than ONEOFF_TASK_TAG fails before any event is posted, not even the started
        // one.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runCheck(checkExtras(), tag = "someOtherTask"))
        assertTrue(events.isEmpty())
        // Missing only the acronym still posts the started event, then UNKNOWN.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runCheck(checkExtras().apply { remove(CheckLicensesTaskService.EXTRA_ACRONYM) }))
        assertEquals(ErrorType.UNKNOWN, (events[1] as CheckLicensingResultsEvent).error)
        events.clear()
        // With no extras bundle at all, the result is also UNKNOWN.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runCheck(null))
        assertEquals(ErrorType.UNKNOWN, (events[1] as CheckLicensingResultsEvent).error)
    }

    @Test
    fun backgroundCheckSendsOwnedPurchasesAndKeepsTheBackendsRefusal() {
        StandInBillingService.paidForTests = true
        TestLicenceCheck.token = login()
        // Stored before the payload is generated, because generatePurchaseExtraInfo records the
        // stored profile's address alongside the given account, as the round-trip test in
        // LicensingJobsTest shows.
        UserProfile().setEmail("other@example.invalid").save()
        val shop = openShop(Licensing.generatePurchaseExtraInfo("ann@gmail.example"))
        shop.buy(ITEM)
        checkout(shop)
        val purchase = shop.purchases.single()

        // Bought while another account was logged in: the user is asked to log in with that one.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runCheck(checkExtras("ann@example.invalid")))
        // The event names the account recorded in the purchase payload, not the one passed in the
        // extras.
        assertEquals("other@example.invalid", (events.last() as AskUserToLoginWithEvent).email)
        events.clear()

        // Bought by this account: the backend refuses the purchase and no licence exists, so the check fails.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runCheck(checkExtras("OTHER@example.invalid")))
        // The upper-case address counts as the payload's account, so the account comparison
        // ignores case; the backend's refusal comes back as BACKEND_INVALID_PURCHASE on an
        // unsuccessful result.
        assertEquals(listOf(false, ErrorType.BACKEND_INVALID_PURCHASE),
            (events.last() as CheckLicensingResultsEvent).let { listOf(it.isFinishedSuccessfully, it.error) })
        // A refused purchase leaves the cache empty.
        assertEquals(emptyList<License>(), Licensing.loadCachedLicenses())

        // Consumed at the end so that the item is not left owned.
        shop.consume(purchase)
        idleUntil { shop.consumed.isNotEmpty() }
    }
}

/*
 * Calls each public Licensing job the way an app would, against the BackendServer and
 * StandInBillingService that LicensingTest starts, and checks the answer each one gives.
 * Callback-based jobs are awaited through await or licenceAnswer, blocking ones run through
 * offMain, and fire-and-forget ones run through awaitRequests, all of which pump the main looper
 * until a result arrives. The server grants no licences, trials or activation codes, so most jobs
 * are expected to answer with empty lists or refusals, while the cache, purchase screen and
 * payload helpers are checked for what they keep and return. Tests that need an account call login
 * first, and ones that need a paid checkout set StandInBillingService.paidForTests.
 */
package com.brarilia.common.licensing

import com.android.vending.billing.StandInBillingService
import com.brarilia.common.authentication.models.Subscription
import com.brarilia.common.authentication.models.UserProfile
import com.brarilia.common.backend.WebUtility
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent
import com.brarilia.common.licensing.events.CheckLicensingStartedEvent
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.models.restful.DataContainer
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.licensing.utils.IabHelper
import com.brarilia.common.licensing.utils.ProductType
import com.google.android.gms.gcm.GcmNetworkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One test per licensing job, each called as the library's callers call it, against the stand-ins. */
class LicensingJobsTest : LicensingTest() {
    /**
     * Same as the date helper in LicenseRulesTest: yyyy-MM-dd, days from now in the default zone.
     */
    private fun inDays(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + days * 86_400_000L))

    @Test
    fun asyncQueriesAnswerTheServersLicences() {
        // login stores the token, so queries without a token argument use the stored one.
        val token = login()
        // The server knows the app but holds no licences, so success comes with an empty list.
        assertEquals("ok []", licenceAnswer { Licensing.queryLicenses(app, it) })
        assertEquals("ok []", licenceAnswer { Licensing.queryLicensesByStatus(app, "active", it) })
        assertEquals("ok []", licenceAnswer { Licensing.queryLicensesByStatus(app, "active", token, it) })
        // A token passed in is used instead of the stored one.
        assertEquals("error 401", licenceAnswer { Licensing.queryLicensesByStatus(app, "active", "not-a-token", it) })
        // The server granted no licence, so it knows none by id.
        assertEquals("error 404", await<String> { done ->
            Licensing.queryLicense(app, "no-such-licence", { done("ok $it") }, { done("error ${WebUtility.getHTTPErrorCode(it)}") })
        })
    }

    /**
     * Each blocking call runs off the main thread through offMain, since its answer arrives on the
     * main looper.
     */
    @Test
    fun syncQueriesReturnCallResults() {
        val token = login()
        // Both the status query and the best-licence query answer Success with an empty list.
        assertEquals(CallResult.Success(emptyList<License>()), offMain { Licensing.queryLicensesByStatusSync(app, "active", token) })
        assertEquals(CallResult.Success(emptyList<License>()), offMain { Licensing.queryBestLicenseSync(app, token, SERVICE) })
        // The app lookup returns a DataContainer whose data is the app registered in setUp.
        val found = offMain { Licensing.queryAppsByIdSync(app, APP_ID, token) } as CallResult.Success<DataContainer>
        assertEquals(APP_ID to "apps", found.result.data.id to found.result.data.type)
        // Called directly on the test thread: a null token is refused at once with code -1.
        assertEquals(CallResult.Error(-1, "empty oauth token"), Licensing.queryLicensesByStatusSync(app, "active", null))
        // A token the server rejects also comes back as code -1 on the blocking path, whereas the
        // async path above reports 401.
        assertEquals(-1, (offMain { Licensing.queryBestLicenseSync(app, "not-a-token", SERVICE) } as CallResult.Error).code)
    }

    @Test
    fun cacheKeepsLicencesAndUpdateLicenseLeavesItWhenTheServerKnowsNone() {
        // Each test starts with an empty cache.
        assertEquals(emptyList<License>(), Licensing.loadCachedLicenses())
        val eval = Licensing.generateLicense(APP_ID, true, inDays(10))
        Licensing.saveLicensesInCache(listOf(eval))
        // Cached licences are compared through their toString form.
        assertEquals(listOf(eval.toString()), Licensing.loadCachedLicenses().map { it.toString() })

        login()
        // updateLicense takes no callback, so the test waits for its queued request to finish; the
        // server knows no licence with that id.
        awaitRequests { Licensing.updateLicense(app, eval.id) }
        assertEquals(listOf(eval.toString()), Licensing.loadCachedLicenses().map { it.toString() })
        // The empty answer leaves the cache untouched and posts no event.
        assertTrue(events.isEmpty())

        // An answer replaces the cached licence with the same id and posts a success event.
        val paid = Licensing.generateLicense(APP_ID, false, inDays(40))
        Licensing.addOrReplaceLocalLicense(paid)
        assertEquals(listOf(paid.toString()), Licensing.loadCachedLicenses().map { it.toString() })
        // Exactly one event, and it reports success.
        assertTrue((events.single() as CheckLicensingResultsEvent).isFinishedSuccessfully)
    }

    @Test
    fun processPurchaseIsRefusedByTheBackend() {
        // A minimal purchase JSON carrying an order id, sku, token and a generated payload.
        val json = JSONObject().put("orderId", "GPA.1").put("productId", ITEM).put("purchaseToken", "token-1")
            .put("developerPayload", Licensing.generatePurchaseExtraInfo("ann@gmail.example")).toString()
        val answer = await<String> { done ->
            Licensing.processPurchase(app, Purchase("inapp", json, ""), null, null, ProductType(CheckLicensesTaskService.TYPE_INAPP), false,
                object : ProcessPurchaseCallback {
                    // Each callback answers with its own prefix, so the assertion also shows which
                    // path was taken.
                    override fun onProcessPurchaseSuccess(license: License?, replacedSku: String?) = done("licence $license")
                    override fun onProcessPurchaseRefused(statusCode: Int, status: String?) = done("refused $statusCode $status")
                    override fun onProcessPurchaseError(errorCode: Int, errorMessage: String?) = done("error $errorCode")
                })
        }
        // Goes through onProcessPurchaseRefused with the server's status code and text, not
        // through the error callback.
        assertEquals("refused 403 purchase refused: this server grants no licences", answer)
        // A refused purchase caches nothing.
        assertEquals(emptyList<License>(), Licensing.loadCachedLicenses())
    }

    @Test
    fun purchaseExtraInfoRoundTrips() {
        // Saved first because the generated info records the stored profile's address.
        UserProfile().setEmail("ann@example.invalid").save()
        // Decoding returns both accounts: the stored one and the one passed in.
        val info = Licensing.decodePurchaseExtraInfo(Licensing.generatePurchaseExtraInfo("ann@gmail.example"))!!
        assertEquals("ann@example.invalid" to "ann@gmail.example", info.brariliaAccount to info.googleAccount)
        // Older versions wrote the m-prefixed keys.
        val legacy = android.util.Base64.encodeToString(
            """{"mBrariliaAccount":"old@example.invalid","mGoogleAccount":"old@gmail.example"}""".toByteArray(), android.util.Base64.DEFAULT)
        // The older key names decode to the same fields.
        val old = Licensing.decodePurchaseExtraInfo(legacy)!!
        assertEquals("old@example.invalid" to "old@gmail.example", old.brariliaAccount to old.googleAccount)
        // Input that is not Base64 yields null rather than an exception.
        assertNull(Licensing.decodePurchaseExtraInfo("%%% not base64 %%%"))
    }

    @Test
    fun generateLicenseMakesALocalLicence() {
        // A paid licence with an explicit server-format date.
        val paid = Licensing.generateLicense(APP_ID, false, "2031-05-17")
        // The expiry is that date parsed with serverFormat and reformatted with iso8601format; the
        // key is left empty.
        assertEquals(listOf(APP_ID, "paid", License.iso8601format.format(License.serverFormat.parse("2031-05-17")!!), ""),
            listOf(paid.productAcronym, paid.licenseType, paid.expirationDateString, paid.attributes.key))
        // Without a readable date the licence lasts 30 days.
        for (eval in listOf(Licensing.generateLicense(APP_ID, true), Licensing.generateLicense(APP_ID, true, "soon"))) {
            assertEquals("eval", eval.licenseType)
            // Remaining time in fractional days.
            val days = (eval.expirationDate.time - System.currentTimeMillis()) / 86_400_000.0
            // Allows 0.1 day, about 2.4 hours, for the time elapsed since generation; the failure
            // message shows the actual value.
            assertTrue("$days", days in 29.9..30.0)
        }
    }

    @Test
    fun purchaseScreenListsProductsAndAnswersUnpaid() {
        val shop = openShop(Licensing.generatePurchaseExtraInfo("ann@gmail.example"))
        // openShop has already idled until the inventory loaded.
        val inventory = shop.inventory!!
        // The 4_990_000 offered in setUp is a price in millionths, shown as EUR 4.99; the one-off
        // item is a managed product.
        assertEquals("EUR 4.99" to true, inventory.getSkuDetails(ITEM).price to inventory.getSkuDetails(ITEM).isManagedProduct)
        // The subscription's bare price value, and it is not a managed product.
        assertEquals("39.99" to false, inventory.getSkuDetails(SUBSCRIPTION).priceValue to inventory.getSkuDetails(SUBSCRIPTION).isManagedProduct)
        assertTrue(inventory.allPurchases.isEmpty())
        // The wait screen is off once setup ends.
        assertFalse(shop.waiting)

        // paidForTests is off here, so each checkout ends as a cancellation.
        shop.buy(ITEM)
        checkout(shop)
        shop.subscribe(SUBSCRIPTION)
        checkout(shop)
        // One USER_CANCELLED complaint per attempt, in order.
        assertEquals(listOf(IabHelper.IABHELPER_USER_CANCELLED, IabHelper.IABHELPER_USER_CANCELLED), shop.complaints.map { it.response })
        assertTrue(shop.purchases.isEmpty())
    }

    @Test
    fun purchaseScreenCompletesAPaidPurchaseAndConsumesIt() {
        // Without this, checkout would cancel as in the previous test.
        StandInBillingService.paidForTests = true
        val payload = Licensing.generatePurchaseExtraInfo("ann@gmail.example")
        val shop = openShop(payload)
        shop.buy(ITEM)
        checkout(shop)
        val purchase = shop.purchases.single()
        // The completed purchase carries the sku bought and the payload the shop read from its
        // starting intent.
        assertEquals(ITEM to payload, purchase.sku to purchase.developerPayload)
        assertFalse(shop.waiting)

        shop.consume(purchase)
        // Stops early on a complaint as well, so a failed consumption is reported instead of
        // waiting out the timeout.
        idleUntil { shop.consumed.isNotEmpty() || shop.complaints.isNotEmpty() }
        // Exactly the purchase that was completed, consumed once.
        assertEquals(listOf(purchase), shop.consumed)
        assertTrue(shop.complaints.isEmpty())
    }

    @Test
    fun trialRequestIsRefused() {
        // No login is needed to reach the server's answer.
        val answer = await<String> { done ->
            Licensing.requestTrialLicense(app, APP_ID, object : TrialRequestCallback {
                override fun onTrialRequestSuccessful(emailAddress: String?, subscription: Subscription?) = done("granted $subscription")
                override fun onTrialRequestError(resultCode: Int, errorMessage: String?) = done("refused $resultCode $errorMessage")
            })
        }
        // Refusal comes through onTrialRequestError with the server's code and message.
        assertEquals("refused 403 trial refused: this server grants no trials", answer)
        // No licence is cached after a refused trial.
        assertEquals(emptyList<License>(), Licensing.loadCachedLicenses())
    }

    @Test
    fun activationCodeIsRefused() {
        // The activation call needs a stored token.
        login()
        val answer = await<String> { done ->
            Licensing.createLicenseWithOtcCode(app, "ACTIVATION-1", object : CreateTransactionCallback {
                override fun onCreateTransactionSuccess(expirationDate: String) = done("licence until $expirationDate")
                override fun onCreateTransactionError(errorCode: Int, errorMessage: String) = done("error $errorCode")
            })
        }
        // The server's refusal arrives as error 403.
        assertEquals("error 403", answer)
    }

    @Test
    fun subscriptionIsValidWhenEnabledAndNotEndingToday() {
        // Enabled with a month left is valid.
        assertTrue(Licensing.isSubscriptionValid(Subscription(true, inDays(31))))
        // Ending today is already invalid.
        assertFalse(Licensing.isSubscriptionValid(Subscription(true, inDays(0))))
    }

    @Test
    fun backgroundCheckPostsItsResult() {
        TestLicenceCheck.token = login()
        // With a token and complete extras, the check succeeds.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, runCheck(checkExtras()))
        assertTrue(events[0] is CheckLicensingStartedEvent)
        val result = events[1] as CheckLicensingResultsEvent
        // Finished successfully, no error, no licences from the server and no purchase left
        // unprocessed.
        assertEquals(listOf(true, null, emptyList<License>(), false),
            listOf(result.isFinishedSuccessfully, result.error, result.licenses, result.hasUnprocessedPurchase()))
        // Only the started and result events, nothing else.
        assertEquals(2, events.size)
    }
}

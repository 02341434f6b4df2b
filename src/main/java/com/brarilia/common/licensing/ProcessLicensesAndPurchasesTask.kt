package com.brarilia.common.licensing

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent.ErrorType
import com.brarilia.common.licensing.models.billing.IabException
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.models.billing.SkuDetails
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.licensing.utils.IabHelper
import com.brarilia.common.licensing.utils.ProductType
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The licensing check behind CheckLicensesTaskService: sends the Google Play purchases of the known
 * SKUs that the user owns to the backend, then queries the user's active licenses and caches them.
 * It blocks the calling thread, so it must not run on the main thread, where the billing and Volley
 * callbacks arrive.
 */
object ProcessLicensesAndPurchasesTask {

    private const val TAG = "ProcessLicensesTask"
    private const val WAIT_SECONDS = 15L
    private const val ACTIVE_STATUS = "active"

    sealed class Result {
        /**
         * hasUnprocessedPurchase is true when an owned purchase could not be processed by the
         * backend.
         */
        data class Success(val licenses: List<License>, val hasUnprocessedPurchase: Boolean) : Result()

        /**
         * For ASSOCIATED_OTHER_EMAIL, extra is the account the purchase was made with.
         */
        data class Error(val type: ErrorType, val extra: String? = null) : Result()
    }

    /**
     * @param knownSkus       the app's SKUs (keys) with their product acronyms
     * @param skuToProductMap the product type of each SKU; SKUs missing here use productType
     * @param anHolder        the OAuth tokens: the permanent one, else the anonymous one
     * @param brariliaEmail   the logged-in account ("" when none)
     */
    @JvmStatic
    fun execute(context: Context, knownSkus: HashMap<String, String>, skuToProductMap: HashMap<String, ProductType>?,
                productAcronym: String, productType: ProductType, anHolder: OAuthDataHolder?, brariliaEmail: String?): Result {
        val accessToken = anHolder?.let {
            if (TextUtils.isEmpty(it.permanentAccessToken)) it.anonymousAccessToken else it.permanentAccessToken
        }
        if (accessToken == null || TextUtils.isEmpty(accessToken)) {
            return Result.Error(ErrorType.INVALID_OAUTH_TOKEN)
        }

        val inventory = queryInventory(context, ArrayList(knownSkus.keys)) ?: return Result.Error(ErrorType.IAB)

        var hasUnprocessedPurchase = false
        var purchaseError: ErrorType? = null
        for (purchase in inventory.allPurchases) {
            if (!knownSkus.containsKey(purchase.sku)) {
                continue
            }
            // The account that bought it travels in the developer payload (Licensing.generatePurchaseExtraInfo).
            val purchaseAccount = Licensing.decodePurchaseExtraInfo(purchase.developerPayload)?.brariliaAccount
            if (purchaseAccount != null && !TextUtils.isEmpty(purchaseAccount) && !purchaseAccount.equals(brariliaEmail, ignoreCase = true)) {
                return Result.Error(ErrorType.ASSOCIATED_OTHER_EMAIL, purchaseAccount)
            }
            val error = processPurchase(context, purchase, inventory.getSkuDetails(purchase.sku),
                    skuToProductMap?.get(purchase.sku) ?: productType)
            if (error != null) {
                hasUnprocessedPurchase = true
                purchaseError = error
            }
        }

        val licenses = when (val result = Licensing.queryLicensesByStatusSync(context, ACTIVE_STATUS, accessToken)) {
            is CallResult.Success -> result.result
            is CallResult.Error -> {
                Log.e(TAG, "querying licenses failed: ${result.code} ${result.message}")
                return Result.Error(ErrorType.BACKEND_QUERY_LICENSES)
            }
        }
        Licensing.saveLicensesInCache(licenses)

        // A purchase that could not be processed fails the check only when the product has no license.
        if (purchaseError != null && licenses.none { it.productAcronym == productAcronym }) {
            return Result.Error(purchaseError)
        }
        return Result.Success(licenses, hasUnprocessedPurchase)
    }

    /**
     * The owned purchases and the details of the given SKUs, or null when billing fails.
     */
    private fun queryInventory(context: Context, skus: List<String>): Inventory? {
        val helper = IabHelper(context)
        val setupDone = CountDownLatch(1)
        var setupResult: IabResult? = null
        helper.startSetup { result ->
            setupResult = result
            setupDone.countDown()
        }
        try {
            if (!setupDone.await(WAIT_SECONDS, TimeUnit.SECONDS) || setupResult?.isSuccess != true) {
                Log.e(TAG, "billing setup failed: $setupResult")
                return null
            }
            return helper.queryInventory(true, skus, null)
        } catch (e: IabException) {
            Log.e(TAG, "querying the inventory failed", e)
            return null
        } catch (e: InterruptedException) {
            return null
        } finally {
            helper.disposeWhenFinished()
        }
    }

    /**
     * Sends one purchase to the backend and waits for the answer: null when it was accepted, else
     * the error type.
     */
    private fun processPurchase(context: Context, purchase: Purchase, skuDetails: SkuDetails?, productType: ProductType): ErrorType? {
        val done = CountDownLatch(1)
        var error: ErrorType? = ErrorType.BACKEND_PROCESS_PURCHASE
        // Found by the background check rather than right after a purchase flow, so flagged unprocessed.
        Licensing.processPurchase(context, purchase, skuDetails, null, productType, true, object : ProcessPurchaseCallback {
            override fun onProcessPurchaseSuccess(license: License?, replacedSku: String?) {
                error = null
                done.countDown()
            }

            override fun onProcessPurchaseRefused(statusCode: Int, status: String?) {
                error = ErrorType.BACKEND_INVALID_PURCHASE
                done.countDown()
            }

            override fun onProcessPurchaseError(errorCode: Int, errorMessage: String?) {
                error = ErrorType.BACKEND_PROCESS_PURCHASE
                done.countDown()
            }
        })
        try {
            done.await(WAIT_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            return ErrorType.BACKEND_PROCESS_PURCHASE
        }
        return error
    }
}

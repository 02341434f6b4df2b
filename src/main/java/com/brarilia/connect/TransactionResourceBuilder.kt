package com.brarilia.connect

import com.brarilia.connect.model.ThirdPartyDetails
import com.brarilia.connect.model.TransactionResource

/**
 * Fills a TransactionResource; email, sku and token may be null, the other fields are required.
 */
internal class TransactionResourceBuilder(
        private val email: String?,
        private val sku: String?,
        private val token: String?,
        private val appId: String,
        private val orderId: String,
        private val price: String,
        private val currency: String,
        private val runtime: Int,
        private val subscriptionType: String,
        private val subscription: Int,
        private val purchaseType: String,
        private val date: String) : (TransactionResource) -> Unit {


    override fun invoke(transaction: TransactionResource) {

        transaction.meta {

            // Only assigned when present, so a null email leaves the field untouched.
            email?.let { this.email = it }
            // Always carries this app's package name; a null sku or token is passed through as is.
            thirdPartyDetails = ThirdPartyDetails(
                    packageName = ConnectClient.appContext.packageName,
                    itemId = sku,
                    token = token
            )

        }

        transaction.data {

            relationships {
                app(appId)
            }

            attributes {

                paymentGateway = "GOOG"
                // The builder label is needed because the attributes receiver has properties with
                // the same names; without it they would assign to themselves.
                orderId = this@TransactionResourceBuilder.orderId
                price = this@TransactionResourceBuilder.price
                currency = this@TransactionResourceBuilder.currency
                runtime = this@TransactionResourceBuilder.runtime
                subscriptionType = this@TransactionResourceBuilder.subscriptionType
                subscription = this@TransactionResourceBuilder.subscription
                purchaseType = this@TransactionResourceBuilder.purchaseType
                transactionDate = date

            }

        }

    }

}

package com.brarilia.oauth2.model

/**
 * One Google Play purchase, as sent by TransactionsController.
 */
data class TransactionDataHolder(
    val appAcronym: String,
    val packageName: String,
    val purchaseSkuId: String,
    val token: String,
    val orderId: String,
    val price: String,
    val currency: String,
    val runtime: Int,
    val subscriptionType: String?,
    val subscription: Int,
    val purchaseType: String
)

package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.TransactionResource
import java.util.Date

/**
 * Create a transaction record
 *
 * @param email the email of this transaction
 * @param sku the SKU of this transaction
 * @param token the token of this transaction
 * @param appId the app ID of this transaction
 * @param orderId the order ID of this transaction
 * @param price the price of this transaction
 * @param currency the currency used in this transaction
 * @param runtime the runtime of this transaction
 * @param subscriptionType the subscription type of this transaction
 * @param subscription the subscription of this transaction
 * @param purchaseType the transaction type (Subscription or InApp)
 * @param onResult the callback receiving the result
 */
suspend fun runCreateTransaction(
    onResult: ConnectResponseBlock<TransactionResource>,
    email: String,
    sku: String,
    token: String,
    appId: String,
    orderId: String,
    price: String,
    currency: String,
    runtime: Int,
    subscriptionType: String?,
    subscription: Int,
    purchaseType: String,
) = ConnectClient.guardExceptions(
    onResult, "createTransaction"
) {
    // The report time is taken each time this block runs, so it marks when the transaction is
    // sent, formatted by ConnectClient.dateFormatter.
    val reportTime = ConnectClient.dateFormatter.format(Date())
    // Arguments are passed by position, so their order must match buildTransactionResource; most
    // are Strings, so a swap would still compile.
    ConnectClient.buildTransactionResource(
        email,
        sku,
        token,
        appId,
        orderId,
        price,
        currency,
        runtime,
        subscriptionType,
        subscription,
        purchaseType,
        reportTime
    ).let { transactionResource ->
        val data = createTransaction(transactionResource)
        ConnectResponse.Success(data)
    }
}

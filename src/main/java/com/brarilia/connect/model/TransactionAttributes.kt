/*
 * Holds the optional attributes of a transaction, with each Kotlin property mapped to a snake_case
 * JSON key through Gson's SerializedName. It extends Attributes and supplies the attribute type
 * for both the single and the array transaction resources.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor on the JVM.
 * Keys missing from the JSON keep these defaults: null for strings, and 0 for the Int fields
 * maxActivations, subscriptionCtl, runtime and subscription. The fields from paymentGateway onward
 * are var, so they can change after construction.
 */
data class TransactionAttributes(
    @SerializedName("activation_code")
    val activationCode: String? = null,

    @SerializedName("activation_code_status")
    val activationCodeStatus: String? = null,

    @SerializedName("country")
    val country: String? = null,

    @SerializedName("date_create")
    val dateCreate: String? = null,

    @SerializedName("date_expire")
    val dateExpire: String? = null,

    @SerializedName("language")
    val language: String? = null,

    @SerializedName("max_activations")
    val maxActivations: Int? = 0,

    @SerializedName("operation")
    val operation: String? = null,

    @SerializedName("payment_source")
    val paymentSource: String? = null,

    @SerializedName("payment_transaction_id")
    val paymentTransactionId: String? = null,

    @SerializedName("payment_type")
    val paymentType: String? = null,

    @SerializedName("runtime_unit")
    val runtimeUnit: String? = null,

    @SerializedName("subscription_ctl")
    val subscriptionCtl: Int? = 0,

    @SerializedName("payment_gateway")
    var paymentGateway: String? = null,

    @SerializedName("order_id")
    var orderId: String? = null,

    @SerializedName("price")
    var price: String? = null,

    @SerializedName("users")
    var users: String? = null,

    @SerializedName("currency")
    var currency: String? = null,

    @SerializedName("runtime")
    var runtime: Int? = 0,

    @SerializedName("subscription_type")
    var subscriptionType: String? = null,

    @SerializedName("subscription")
    var subscription: Int? = 0,

    @SerializedName("purchase_type")
    var purchaseType: String? = null,

    @SerializedName("transaction_date")
    var transactionDate: String? = null
) : Attributes()

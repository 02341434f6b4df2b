package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Top-level "meta" object of a document. Every field defaults to null, and Gson skips null fields,
 * so only the ones set are written.
 */
@ResourceTag
data class Meta(
        @SerializedName("timestamp") var timestamp: String? = null,
        @SerializedName("email") var email: String? = null,
        @SerializedName("send_email") var sendEmail: Boolean? = null,
        @SerializedName("phone_number") var phoneNumber: String? = null,
        @SerializedName("send_sms") var sendSms: Boolean? = null,
        @SerializedName("third_party_details") var thirdPartyDetails: ThirdPartyDetails? = null,
        @SerializedName("send_verify_email") var sendVerifyEmail: Boolean? = null,
        @SerializedName("captcha") var captcha: String? = null
) {

    /**
     * deployment meta resource update
     *
     * Null values leave meta untouched; flags are only ever set to true here.
     */
    fun resolve(emailAddress: String?, phone: String?) {
        if (emailAddress != null) {
            email = emailAddress
            sendEmail = true
        }
        if (phone != null) {
            phoneNumber = phone
            sendSms = true
        }
    }
}

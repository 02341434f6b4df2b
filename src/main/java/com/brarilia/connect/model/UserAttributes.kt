package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so Kotlin emits the no-argument constructor newAttributesInstance
 * and Gson use.
 */
data class UserAttributes(
        @SerializedName("language") var language: String? = null,
        @SerializedName("email") var email: String? = null,
        @SerializedName("password") var password: String? = null,
        @SerializedName("first_name") var firstName: String? = null,
        @SerializedName("last_name") var lastName: String? = null,
        @SerializedName("crm_id") var crmId: String? = null,
        @SerializedName("profile_pic_small_url") var profilePicSmallUrl: String? = null,
        @SerializedName("gdpr_consent") var gdprConsent: String? = null,
        @SerializedName("gdpr_confirm") var gdprConfirm: String? = null
) : Attributes()

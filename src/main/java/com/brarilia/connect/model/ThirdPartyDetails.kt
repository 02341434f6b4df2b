package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

// Purchase details of 3rd party sub IAP
@ResourceTag
data class ThirdPartyDetails(
    @SerializedName("package_name")
    val packageName: String,

    @SerializedName("purchase_id")
    val purchaseId: String?,

    @SerializedName("token")
    val token: String?
)

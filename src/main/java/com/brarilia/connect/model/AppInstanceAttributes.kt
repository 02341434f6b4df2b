/*
 * Holds one app instance's fields, each mapped by Gson to the JSON key in its SerializedName
 * annotation, with all ten defaulting to null.
 */
package com.brarilia.connect.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class AppInstanceAttributes(
        @SerializedName("status") var status:  JsonObject? = null,
        @SerializedName("state") var state: String? = null,
        @SerializedName("date_added") var dateAdded: String? = null,
        @SerializedName("date_updated") var dateUpdated: String? = null,
        @SerializedName("date_churned") var dateChurned: String? = null,
        @SerializedName("download_source") var downloadSource: String? = null,
        @SerializedName("bundle_id") var bundleId: String? = null,
        @SerializedName("app_version") var appVersion: String? = null,
        @SerializedName("service") var service: String? = null,
        @SerializedName("reg_id") var regId: String? = null

) : Attributes() {

}

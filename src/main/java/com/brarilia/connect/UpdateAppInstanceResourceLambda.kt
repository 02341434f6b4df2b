package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.google.gson.JsonObject

// Fills the app instance attributes with every value that was supplied
internal class UpdateAppInstanceResourceLambda(
    private val newState: State?,
    private val customStatus: JsonObject?,
    private val fcmId: String?,
    private val version: String?
) : (AppInstanceResource) -> Unit {
    override fun invoke(receiver: AppInstanceResource) {
        receiver.data {
            attributes {
                // The state is stored through its value property, not as the State object.
                newState?.let { state = it.value }
                customStatus?.let { status = it }
                fcmId?.let { regId = it }
                version?.let { appVersion = it }
            }
        }
    }
}

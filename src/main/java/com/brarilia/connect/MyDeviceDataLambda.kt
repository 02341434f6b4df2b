package com.brarilia.connect

import com.brarilia.connect.model.Data
import com.brarilia.connect.model.DeviceAttributes
import com.google.gson.JsonObject

internal class MyDeviceDataLambda(private val outer:MyDeviceResourceLambda) : (Data<DeviceAttributes>) -> Unit {
    override fun invoke(data:Data<DeviceAttributes>) {
        data.attributes {
            outer.outer.lockedDevice?.let { locked = it }
            // others is replaced by an object holding only api_level, and is left alone when
            // apiLevel is null.
            outer.outer.apiLevel?.let { level ->
                others = JsonObject().apply { addProperty("api_level", level) }
            }
        }
    }
}

/*
 * Builds a device event from the caller's values, stamps it with the current time and passes it
 * with the given authorisation to NetworkManager, which reports the outcome through the supplied
 * listener.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.DeviceEvent
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.network.NetworkManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class DeviceEventController {

    private val TAG = "DeviceEventController"

    fun createDeviceEvent(
        authorisation: String,
        eventType: String,
        deviceId: String,
        hardwareId: String,
        parameters: HashMap<String, String>,
        networkResultListener: NetworkResultListener
    ) {
        Log.d(TAG, "createDeviceEvent")
        // An empty authorisation throws straight to the caller, so nothing is built or sent and
        // the listener receives no callback.
        if (TextUtils.isEmpty(authorisation)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        // Only the id is set on the Device, so the event refers to a device by id and carries no
        // other device fields.
        val eventDevice = Device()
        eventDevice.id = deviceId

        val deviceEvent = DeviceEvent()
        deviceEvent.device = eventDevice
        deviceEvent.hardware_id = hardwareId
        deviceEvent.event_type = eventType
        deviceEvent.parameters = parameters
        // Uses the default zone, with ASCII digits whatever the locale. The Z pattern gives a
        // numeric offset such as +0100, with no milliseconds.
        deviceEvent.event_date =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(
                Calendar.getInstance().time
            )

        NetworkManager.createDeviceEvent(authorisation, deviceEvent, networkResultListener)
    }
}

package com.brarilia.connect

import android.os.Build
import com.brarilia.connect.model.DeviceResource

internal class DeviceResourceBuilder(private val hwId: String): (DeviceResource) -> Unit {

    override fun invoke(device: DeviceResource) {
        device.data {

            relationships {

                brariliaPartner()

            }

            val resources = ConnectClient.appContext.resources
            // Configuration.locales needs API level 24 or higher; index 0 is the top preferred
            // locale, used for both country and language.
            val currentLocale = resources.configuration.locales[0]

            attributes {
                hardwareId = hwId
                model = Build.MODEL
                // os and osType are fixed values for this client.
                os = "android"
                osType = "mobile"
                osVersion = Build.VERSION.RELEASE
                country = currentLocale.country
                brand = Build.MANUFACTURER
                model = Build.MODEL
                type = ConnectClient.appContext.getDeviceType()
                agentVersion = ConnectClient.appVersion
                agentLanguage = currentLocale.language
            }

        }
    }
}

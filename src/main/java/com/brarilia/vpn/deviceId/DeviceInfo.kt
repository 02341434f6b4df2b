package com.brarilia.vpn.deviceId

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.brarilia.vpn.R

class DeviceInfo {

    companion object {
        private val TAG = DeviceInfo::class.java.name

        private const val MANUFACTURER_SERIAL_NUMBER_FIELD_NAME = "ril.serialnumber"
        private const val SERIAL_NUMBER_FIELD_NAME = "ro.serialno"
        private const val INVALID_MANUFACTURER_SERIAL_NUMBER = "00000000000"

        const val PLATFORM = "android"
        const val OS_TYPE = "mobile"

        fun isTablet(context: Context): Boolean {
            return context.resources.getBoolean(R.bool.isTablet)
        }

        fun getCountry(context: Context): String {
            return context.resources.configuration.locale.country
        }

        fun getLanguage(context: Context): String {
            return context.resources.configuration.locale.language
        }

        fun getDeviceType(context: Context): String {
            return if (isTablet(context)) "tablet" else "phone"
        }

        fun getDeviceModel(): String? {
            // Build reports "unknown" when a value is absent, and this maps it to null.
            return if (Build.MODEL == "unknown") null else Build.MODEL
        }

        fun getDeviceManufacturer(): String? {
            return if (Build.MANUFACTURER == "unknown") null else Build.MANUFACTURER
        }

        /**
         *  Get hardware serial number of the device
         */
        @JvmStatic
        fun getBuildSerial(context: Context): String {
            var serialNumber: String? = null
            // Build.getSerial requires READ_PHONE_STATE, so without that permission the deprecated
            // Build.SERIAL field is read instead. From Android 10 on it also needs privileged access
            // and throws without it; the fallbacks below are then used.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                serialNumber = try { Build.getSerial() } catch (e: SecurityException) { null }
            } else {
                serialNumber = Build.SERIAL
            }

            // If still null or unknown, try Manufacturer Radio Serial Number
            if (serialNumber.isNullOrEmpty() || "unknown" == serialNumber) {
                // Fallback order is the radio serial property, then ro.serialno. Each is tried
                // only when the previous source returned nothing usable.
                serialNumber = getSystemProperties(MANUFACTURER_SERIAL_NUMBER_FIELD_NAME)
                // If still null or invalid, try Serial Number field
                if ((serialNumber.isNullOrEmpty() || serialNumber == INVALID_MANUFACTURER_SERIAL_NUMBER)) {
                    try {
                        serialNumber = getSystemProperties(SERIAL_NUMBER_FIELD_NAME)
                    } catch (e: Exception) {
                        Log.d(TAG, "Error getting serial number $e")
                    }
                }
            }
            // empty string when no serial number was found
            return serialNumber ?: ""
        }

        /**
         * Reads a hidden system property by reflection, with "unknown" as the default. Returns
         * null when the property reads "unknown" in any case, or when the reflective call throws.
         */
        @SuppressLint("PrivateApi")
        private fun getSystemProperties(parameterName: String): String? {
            try {
                val c = Class.forName("android.os.SystemProperties")

                val get = c.getMethod("get", String::class.java, String::class.java)

                // SystemProperties.get is static, so the receiver passed to invoke is ignored.
                val serial = get.invoke(c, parameterName, "unknown") as String

                if (!"unknown".equals(serial, true))
                    return serial
            } catch (e: Exception) {
                Log.e(TAG, "getSystemProperties failed", e)
            }

            return null
        }
    }


}

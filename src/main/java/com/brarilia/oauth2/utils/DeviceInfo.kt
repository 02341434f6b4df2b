/*
 * Collects device facts: tablet form factor from a resource flag, locale country and language,
 * model and manufacturer, this app's version code, and a hardware serial. The serial is looked up
 * in a fixed order. The platform serial comes first and is skipped on Q and later, then two system
 * properties are read by reflection. An empty string comes back when none of them gives a usable
 * value. All members are static through the companion and keep no state between calls.
 */
package com.brarilia.oauth2.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.brarilia.common.R

class DeviceInfo {

    companion object {
        const val PLATFORM = "android"

        const val OS_TYPE = "mobile"

        private const val SERIAL_NUMBER_FIELD_NAME = "ro.serialno"

        private const val MANUFACTURER_SERIAL_NUMBER_FIELD_NAME = "ril.serialnumber"

        private const val INVALID_MANUFACTURER_SERIAL_NUMBER = "00000000000"

        private val TAG = DeviceInfo::class.java.name

        /**
         * The flag comes from whichever resource variant the current configuration selects, so the
         * answer follows the resource qualifiers rather than any runtime measurement.
         */
        fun isTablet(context: Context) = context.resources.getBoolean(R.bool.isTablet)

        fun getCountry(context: Context) = context.resources.configuration.locale.country

        fun getLanguage(context: Context) = context.resources.configuration.locale.language

        /**
         * The literal "unknown" is mapped to null, so callers get either a real model name or
         * null.
         */
        fun getDeviceModel() = Build.MODEL?.let { if (it == "unknown") null else it }

        fun getDeviceManufacturer() = Build.MANUFACTURER?.let { if (it == "unknown") null else it }

        /**
         * Stays at -1 when the package manager cannot find this app's own package; otherwise it is
         * the package info's versionCode.
         */
        fun getVersionCode(context: Context): Int {
            var versionCode = -1
            try {
                val packageManager = context.packageManager
                val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                versionCode = packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("DeviceInfo", "NameNotFoundException", e)
            }

            return versionCode
        }

        /**
         * JvmStatic lets Java callers write DeviceInfo.getBuildSerial(context) without going
         * through Companion.
         */
        @JvmStatic
        fun getBuildSerial(context: Context): String {
            // On Q and above no platform serial is read at all, so the property fallbacks below
            // decide the result. Below Q, Build.getSerial is used only when READ_PHONE_STATE is
            // granted, otherwise the Build.SERIAL field.
            var serial: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                null
            } else {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE
                    ) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    Build.getSerial()
                } else
                    Build.SERIAL
            }

            // The manufacturer property is tried first. If it is empty or equals the invalid
            // constant, the generic serial property is tried. Example: on Q with ril.serialnumber
            // absent, getSystemProperties returns null and ro.serialno decides.
            if (serial.isNullOrEmpty() || serial == Build.UNKNOWN) {
                serial = getSystemProperties(MANUFACTURER_SERIAL_NUMBER_FIELD_NAME)
                if (serial.isNullOrEmpty() || serial == INVALID_MANUFACTURER_SERIAL_NUMBER) {
                    serial = getSystemProperties(SERIAL_NUMBER_FIELD_NAME)
                }
            }

            // Null is never returned; an empty string means no serial was found.
            val finalSerial = serial ?: ""

            Log.d(TAG, "getBuildSerial: $finalSerial")

            return finalSerial
        }

        /**
         * Passes Build.UNKNOWN as the default, so a missing property comes back as that marker and
         * is turned into null by a case-insensitive comparison. Any reflection failure is logged
         * and also yields null, so callers only ever see a value or null.
         */
        private fun getSystemProperties(parameterName: String) =
            try {
                @SuppressLint("PrivateApi")
                val clazz = Class.forName("android.os.SystemProperties")
                val getMethod = clazz.getMethod("get", String::class.java, String::class.java)
                (getMethod.invoke(clazz, parameterName, Build.UNKNOWN) as String)
                    .let {
                        if (Build.UNKNOWN.equals(it, true))
                            null
                        else
                            it
                    }
            } catch (e: Exception) {
                Log.e(TAG, "getSystemProperties failed", e)
                null
            }
                .also {
                    Log.d(TAG, "getSystemProperties $parameterName, serialNumber: $it")
                }
    }
}

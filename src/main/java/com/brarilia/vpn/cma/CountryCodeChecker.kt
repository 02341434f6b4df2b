/*
 * Decides whether an ISO country code matches the device, accepting either the mobile network's
 * country or the default locale's country; comparisons ignore case and each check logs its result.
 */
package com.brarilia.vpn.cma

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import java.util.Locale

class CountryCodeChecker(val context: Context) {

    private val TAG = "CountryCodeChecker"

    fun isEqual(isoCountryCode: String): Boolean {
        // Short-circuits, so the locale is only consulted, and its lines logged, when the network
        // country does not match.
        return isServiceProvider(isoCountryCode) || isDeviceRegion(isoCountryCode)
    }

    fun isServiceProvider(code: String): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkCountryIso.equals(code, true).also {
            Log.i(TAG, "isServiceProvider $it")
        }
    }

    fun isDeviceRegion(code: String): Boolean {
        val languagename = Locale.getDefault().displayLanguage
        val country = Locale.getDefault().country
        Log.i(TAG, "languagename $languagename")
        Log.i(TAG, "country $country")
        return (country.equals(code, true)).also {
            Log.i(TAG, "isDeviceRegion $it")
        }
    }


}

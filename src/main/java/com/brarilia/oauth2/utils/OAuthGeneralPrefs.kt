package com.brarilia.oauth2.utils

import android.content.Context
import android.os.SystemClock
import android.util.Log

/**
 * Contains some general purpose Shared Preferences used by OAuth.
 */
object OAuthGeneralPrefs {
    private const val TAG = "OAuthGeneralPrefs"

    private const val PARTNER_ID = "oauth_partner"
    /**
     * Returned by getPartnerId until setPartnerId stores a value.
     */
    private const val DEFAULT_PARTNER_ID = "brarilia"

    fun setPartnerId(context: Context, partnerId: String) {
        SharedPreferencesUtilities.putString(context, PARTNER_ID, partnerId); }

    fun getPartnerId(context: Context): String {
        return SharedPreferencesUtilities.getString(context, PARTNER_ID, DEFAULT_PARTNER_ID)
    }

    // Stuff related to the /makeActiveDeviceCall
    private const val KEY_PING_TIMESTAMP = "key_ping_timestamp"

    /**
     * Stores the time of the last active device call.
     * @param pingTimestamp timestamp to be registered, normally as SystemClock.elapsedRealtime()
     */
    fun setActiveDeviceCallTimestamp(context: Context,
                                     pingTimestamp: Long) {
        SharedPreferencesUtilities.putLong(context, KEY_PING_TIMESTAMP, pingTimestamp);
    }

    /**
     * Returns `true` if the last active device call was done recently.
     * @param pastPeriodMillis Time measurement to be consider as "recently".
     */
    fun wasActiveDeviceCallDoneRecently(context: Context,
                                        pastPeriodMillis: Long): Boolean {

        val lastActiveDeviceCallTimestamp = SharedPreferencesUtilities.getLong(context, KEY_PING_TIMESTAMP)

        val result: Boolean
        // getLong returns 0 when the key was never stored, so 0 means no call has been recorded.
        if (lastActiveDeviceCallTimestamp == 0L) {
            result = false
        } else {
            // Both values must come from elapsedRealtime. For example, stored 10_000, now 70_000
            // and period 60_000 gives 60_000 ms, which counts as recent. A stored value above the
            // clock was taken before a reboot restarted it, so it does not count as recent.
            val pastPeriodSinceLastCall =
                SystemClock.elapsedRealtime() - lastActiveDeviceCallTimestamp
            result = pastPeriodSinceLastCall in 0..pastPeriodMillis
            Log.d(TAG,
                "Previous makeActiveDeviceCall happened ${pastPeriodSinceLastCall}ms ago.")
        }
        Log.d(TAG, ("wasActiveDeviceCallDoneRecently? " + result
                + ". Call done within the past " + pastPeriodMillis + " ms"))
        return result
    }
}

/*
 * Supplies two persistent device identifiers from shared preferences, creating each on first use
 * from a hardware id. getId stores a SHA-1 of the hardware id for BRARILIA and a SHA-256 built
 * from it and the package name for TRACKING. For BRARILIA, a value still under the legacy key is
 * returned instead, and UpdateUIDWorker is scheduled until clearRpcHardwareId removes that key.
 * getHardwareId tries the Android ID, then the build serial, then a random UUID, and passes the
 * first two through isHardwareIdValid.
 */
package com.brarilia.common.id

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.brarilia.common.utils.HashUtility
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.utils.DeviceInfo
import java.io.UnsupportedEncodingException
import java.util.UUID
import java.util.regex.Pattern

object HardwareIdentifiers {

    private const val TAG = "HardwareIdentifiers"

    /**
     * Preference used to store the GDPR tracking id
     */
    private const val PREF_TRACKING_ID = "trackId"

    /**
     * Preference used to store the hashed hardware identifier.
     */
    const val PREF_BRARILIA_ID = "brariliaId"

    /**
     * Exact-match list used by isHardwareIdValid; a hardware id equal to any entry is rejected and
     * the next source is tried.
     */
    private val BLACKLISTED_HW_IDS =
        arrayOf(
            "9774d56d682e549c",
            "0000000000000000",
            "0000ac0cc999d344ee4b2cb53ca074f04fe03a67",
            "0004476027466faa6887043463ede1e57e080358",
            "000492de179b4d3105157f20ddc5cefb5cdd8859",
            "00059561a2ca63a0f2abc462a9c250c29774bf86",
            "0005bb56d630ab693d8261b811b34bd82f0e7dc0",
            "0008cff2c8d6c9dcd292ae48e6e795c96420f773",
            "0009e1b9104efe48c4f577ec0991f536649f7ede",
            "000ac9a7d88d470bbc0850b87eedb883a715c49d",
            "000c4f62d6a6e5c7c1844cb22f2ae76c1b0b1c25",
            "000f07588a31cc9f56568d8b271dd50dcad208f6",
            "4a69d81b30af6b4882af6c27db4c3d20a342c1d5"
        )

    /**
     * Android ID known to be invalid.
     */
    private const val INVALID_ANDROID_ID = "9774d56d682e549c"
    private const val INVALID_ID = "0000000000000000"

    /**
     * Synchronized on the object, so one caller at a time reads, generates and stores a key;
     * otherwise two first calls could each store a different id, since getHardwareId may return a
     * random UUID.
     */
    @Synchronized
    @JvmStatic
    fun getId(context: Context, type: ID_TYPE): String {
        var id: String
        when (type) {
            ID_TYPE.BRARILIA -> {
                // A value under the legacy key takes priority. The new hashed id is still created
                // and stored first, so the scheduled worker finds it under PREF_BRARILIA_ID.
                val oldId = SharedPreferencesUtilities.getString(context, "pref_hardware_id", "")
                id = SharedPreferencesUtilities.getString(context, PREF_BRARILIA_ID, "")
                if (TextUtils.isEmpty(id)) {
                    // generate and store a new id
                    val hashedId = HashUtility.sha1(getHardwareId(context))
                    SharedPreferencesUtilities.putString(context, PREF_BRARILIA_ID, hashedId)
                    id = hashedId
                }
                // While the legacy key exists, every call returns the old id and schedules the
                // worker again; KEEP in scheduleWorker leaves a single pending request.
                if (oldId.isNotEmpty()) {
                    Log.i(TAG, "old device id detected($oldId) try update")
                    UpdateUIDWorker.scheduleWorker(context)
                    return oldId
                }
            }
            ID_TYPE.TRACKING -> {
                id = SharedPreferencesUtilities.getString(context, PREF_TRACKING_ID, "")
                if (id.isEmpty()) {
                    val hardwareId = getHardwareId(context)
                    // The package name is passed as a second hash input, and the !! makes a null
                    // hash throw instead of being stored.
                    val trackingId = HashUtility.sha256(hardwareId, context.packageName)!!
                    SharedPreferencesUtilities.putString(context, PREF_TRACKING_ID, trackingId)
                    id = trackingId
                }
                Log.d(TAG, "******** GDPR Tracking hardware id: $id")
            }

            // this should never reach here, It's Kotlin enum we are matching
            else -> id = ""
        }

        return id
    }

    /**
     * Gets a good way to identify a device.
     */
    @JvmStatic
    fun getHardwareId(context: Context): String {
        // nameUUIDFromBytes turns the Android ID into a name-based UUID, so the same Android ID
        // always yields the same string.
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        var id: UUID? = null
        try {
            if (!TextUtils.isEmpty(androidId)) {
                if (isHardwareIdValid(androidId)) {
                    id = UUID.nameUUIDFromBytes(androidId?.toByteArray(charset("utf8")))
                }
            }
        } catch (e: UnsupportedEncodingException) {
            id = null
        }

        // Reached when the Android ID is empty, rejected or could not be encoded; a
        // SecurityException while reading the serial only skips this source.
        if (id == null) {
            try {
                val serial = DeviceInfo.getBuildSerial(context)
                if (!TextUtils.isEmpty(serial)) {
                    if (isHardwareIdValid(serial)) {
                        id = UUID.nameUUIDFromBytes(serial?.toByteArray(charset("utf8")))
                    }
                }
            } catch (e: SecurityException) {
                // squash
            } catch (e: UnsupportedEncodingException) {
                // squash
            }

        }
        // A random UUID differs on every call, so it persists only through the value getId stores
        // from it.
        if (id == null) {
            id = UUID.randomUUID()
            val generatedHardwareId = id!!.toString()
            if (!isHardwareIdValid(generatedHardwareId)) {
                getHardwareId(context)
            }
        }
        Log.d(TAG, "Hardware id is: $id")
        return id.toString()
    }

    private fun isHardwareIdValid(generatedHardwareId: String): Boolean {
        // The {0} groups match nothing and leave only the anchors, so this matches a string of
        // exactly forty zeros; the sixteen-zero id is caught by the list below instead.
        val pattern = Pattern.compile("(^[1-9a-zA-Z]{0})[0]{40}([1-9a-zA-Z]{0}$)") // 40 zeros
        val matcher = pattern.matcher(generatedHardwareId)
        if (matcher.find()) {
            Log.d(TAG, "match for the regex evaluating 40 char 0'ed id")
            return false
        }

        for (blacklistedId in BLACKLISTED_HW_IDS) {
            if (generatedHardwareId == blacklistedId) {
                Log.d(TAG, "Generated id is in the blacklist")
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun clearRpcHardwareId(context: Context) {
        // Once this key is removed, getId(BRARILIA) returns the stored hashed id and stops scheduling
        // the update worker.
        SharedPreferencesUtilities.remove(context, "pref_hardware_id")
        Log.d(TAG, "Cleared old hardware id")
    }

    /**
     * Selects the preference key and hash that getId uses.
     */
    enum class ID_TYPE {
        BRARILIA,
        TRACKING
    }
}

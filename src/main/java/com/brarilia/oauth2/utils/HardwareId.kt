/*
 * Produces a per-install hardware id. On first request a UUID is derived from the Android id, else
 * from the device serial, else at random. Its text is hashed with SHA-1, and the hash is stored in
 * shared preferences together with a label for its source. Later calls return the stored hash, so
 * the value stays the same until clearOldIds removes it. Candidate Android ids that appear on a
 * fixed list are rejected before use.
 */
package com.brarilia.oauth2.utils

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.UUID
import java.util.regex.Pattern

object HardwareId {
    private const val PREF_HARDWARE_ID_2017 = "oauth_pref_hardware_id_2017"
    private const val PREF_HARDWARE_ID_TYPE = "oauth_pref_hardware_id_type"
    private const val INVALID_ANDROID_ID =
        "9774d56d682e549c"
    private const val INVALID_ID = "0000000000000000"

    private val TAG = "HardwareId"

    /**
     * Checked by exact, case-sensitive string equality in isHardwareIdValid.
     */
    private val BLACKLISTED_HW_IDS = arrayOf(
        INVALID_ANDROID_ID,
        INVALID_ID,
        "0000ac0cc999d344ee4b2cb53ca074f04fe03a67",
        "0004476027466faa6887043463ede1e57e080358",
        "000492de179b4d3105157f20ddc5cefb5cdd8859",
        "00059561a2ca63a0f2abc462a9c250c29774bf86",
        "0005bb56d630ab693d8261b811b34bd82f0e7dc0",
        "0008cff2c8d6c9dcd292ae48e6e795c96420f773",
        "0009e1b9104efe48c4f577ec0991f536649f7ede",
        "000ac9a7d88d470bbc0850b87eedb883a715c49d",
        "000c4f62d6a6e5c7c1844cb22f2ae76c1b0b1c25",
        "000f07588a31cc9f56568d8b271dd50dcad208f6"
    )

    /**
     * Lets callers write HardwareId[context]. The lock on the object makes the read, build and
     * store one step, so two threads cannot each build and save a different id.
     */
    operator fun get(context: Context) = synchronized(this) { getHardwareId(context) }

    /**
     * Only a missing or empty stored value triggers build; a stored string is returned exactly as
     * saved.
     */
    private fun getHardwareId(context: Context) =
        SharedPreferencesUtilities.getString(context, PREF_HARDWARE_ID_2017).let {
            if (TextUtils.isEmpty(it)) {
                build(context).run {
                    set(context, hardwareId, type)
                    hardwareId
                }
            } else {
                it
            }
        }

    /**
     * The id and its source label are written as a pair; clearOldIds removes the same two keys.
     */
    private fun set(context: Context, uid: String, type: String) {
        SharedPreferencesUtilities.putString(context, PREF_HARDWARE_ID_2017, uid)
        SharedPreferencesUtilities.putString(context, PREF_HARDWARE_ID_TYPE, type)
    }

    /**
     * Sources are tried in order, and each later one runs only while uuid is still null, so an
     * accepted Android id always wins over the serial.
     */
    private fun build(context: Context): HardwareIdInfo {
        var uuid: UUID? = null
        var type: String = ""

        try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).let {
                // An Android id that fails isHardwareIdValid is ignored, leaving uuid null so the
                // serial is tried next.
                if (!it.isNullOrEmpty() && isHardwareIdValid(it)) {
                    //use the Android id for the uuid
                    uuid = UUID.nameUUIDFromBytes(it.toByteArray(Charset.forName("utf8")))
                    type = "AndroidId"
                }
            }
        } catch (e: UnsupportedEncodingException) {
            // do nothing, we will generate a UUID instead
        }

        try {
            DeviceInfo.getBuildSerial(context).let {
                // The uuid == null check keeps an already accepted Android id from being replaced.
                if (!TextUtils.isEmpty(it) && uuid == null) {
                    // nameUUIDFromBytes gives a name-based UUID, so the same serial always yields
                    // the same UUID and therefore the same hash.
                    uuid = UUID.nameUUIDFromBytes(it.toByteArray(Charset.forName("utf8")))
                    type = "BuildSerial"
                }
            }
        } catch (e: UnsupportedEncodingException) {
            // do nothing and will generate UUID instead
        }

        // A random UUID is new on every build, so this source stays stable only because the result
        // is kept in preferences.
        if (uuid == null) {
            uuid = UUID.randomUUID()
            uuid.toString().let {
                if (!isHardwareIdValid(it)) {
                    build(context)
                }
            }
            type = "RandomUuid"
        }

        Log.d(TAG, "Hardware id is: $uuid")

        val uuidString = uuid.toString()

        // The stored id is the SHA-1 hex of the UUID text, not the raw source. For example, a
        // 36-character UUID string becomes 40 lowercase hex characters.
        val hwId = HashUtility.sha1(uuidString)

        return HardwareIdInfo(hwId, type)
    }

    /**
     * Drops the stored id and its type, so the next call builds a new one.
     */
    fun clearOldIds(context: Context) {
        SharedPreferencesUtilities.remove(context, PREF_HARDWARE_ID_2017)
        SharedPreferencesUtilities.remove(context, PREF_HARDWARE_ID_TYPE)
    }

    private fun isHardwareIdValid(generatedHardwareId: String): Boolean {
        // Regex created to evaluate 40 chars long 0'ed id
        val invalidReg = Pattern.compile("(^[1-9a-zA-Z]{0})[0]{40}(^[1-9a-zA-Z]{0})")
        val invalidMatcher = invalidReg.matcher(generatedHardwareId)
        if (invalidMatcher.find()) {
            Log.d(TAG, "match for the regex evaluating 40 char 0'ed id")
            return false
        }

        // Any exact match with a listed value makes the candidate invalid.
        BLACKLISTED_HW_IDS.forEach {
            if (generatedHardwareId == it) {
                Log.d(TAG, "Generated id is in the blacklist")
                return false
            }
        }

        return true
    }

    /**
     * Carries build's result to getHardwareId: the hashed id and the source label that set stores
     * beside it.
     */
    private class HardwareIdInfo(var hardwareId: String, var type: String)
}

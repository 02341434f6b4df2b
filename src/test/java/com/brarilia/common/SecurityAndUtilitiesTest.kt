/*
 * Checks EncryptionProviderAes, whose 64-byte key lives in Settings, along with a set of
 * utilities. These cover device info, store links, storage sizes, foreground-app detection,
 * device-admin state, refresh-token reading, preferences and serialization, hashing, dialogs,
 * views and fonts. Robolectric shadows provide the platform state each utility reads, such as
 * StatFs block counts, the running processes, the active device admin, the installer package and
 * the started activities. In string form, cipher text is three parts joined by ':'. The rule tests
 * alter or swap those parts and bytes and expect decrypt to return null rather than some other
 * text.
 */
package com.brarilia.common

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.LinearLayout
import android.widget.TextView
import com.brarilia.common.database.Settings
import com.brarilia.common.security.new_aes.EncryptionProviderAes
import com.brarilia.common.utils.DeviceInfo
import com.brarilia.common.utils.ForegroundAppInfoUtility
import com.brarilia.common.utils.HashUtility
import com.brarilia.common.utils.ObjectSerializerUtility
import com.brarilia.common.utils.PackageUtilities
import com.brarilia.common.utils.ProgressDialogUtil
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.common.utils.StorageUtilities
import com.brarilia.common.utils.TypefaceUtil
import com.brarilia.common.utils.ViewUtility
import com.brarilia.oauth2.utils.OAuthApiUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** Encryption with the key kept in Settings, and the utilities. */
class SecurityAndUtilitiesTest : CommonTest() {

    /**
     * Clears the private static INSTANCE by reflection so the next getInstance builds a new
     * provider, which has to read its key from Settings again, as a freshly started process would.
     */
    private fun freshProvider(): EncryptionProviderAes {
        EncryptionProviderAes::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return EncryptionProviderAes.getInstance()
    }

    @Test
    fun encryptionRoundTripsStringsAndBytesWithTheKeyKeptInSettings() {
        // The string form and the byte form come from separate methods; the new instance below
        // decrypts both.
        val cipherText = EncryptionProviderAes.getInstance().encryptToString("secret note")
        val cipherBytes = EncryptionProviderAes.getInstance().encrypt("bytes to keep".toByteArray())
        // The key is created on first use and kept in Settings as 64 bytes.
        assertEquals(64, Settings.readKey().size)
        // A new instance (a new process) reads the same key back.
        val later = freshProvider()
        assertEquals("secret note", later.decrypt(cipherText))
        assertEquals("bytes to keep", later.decrypt(cipherBytes))
        // encryptToString also takes bytes, and decrypting its result gives back the original
        // text.
        assertEquals("bytes too", later.decrypt(later.encryptToString("bytes too".toByteArray())))
        // Encrypting a null string and decrypting the result gives "", so null is treated as empty
        // text.
        assertEquals("", later.decrypt(later.encrypt(null as String?)))
    }

    @Test
    fun deviceInfo() {
        // These values follow the test's default configuration: a phone-sized screen and the en_US
        // locale.
        assertFalse(DeviceInfo.isTablet(context))
        assertEquals("en", DeviceInfo.getLanguageCode(context))
        assertEquals(android.os.Build.MODEL, DeviceInfo.getDeviceModel())
        assertEquals(DeviceInfo.getVersionCode(context), PackageUtilities.getVersionCode(context))
        assertEquals("en_US", DeviceInfo(context).locale)
    }

    @Test
    fun packageUtilitiesPickTheStoreOfTheInstaller() {
        // With no installer recorded, the Google web link is the default.
        assertEquals(PackageUtilities.GOOGLE_STORE_WEB_LINK, PackageUtilities.getStoreLink(context))
        // Recording AMAZON_STORE as installer switches both the store link and the short URL.
        context.packageManager.setInstallerPackageName(context.packageName, PackageUtilities.AMAZON_STORE)
        assertEquals(PackageUtilities.AMAZON_STORE_LINK, PackageUtilities.getStoreLink(context))
        assertEquals(PackageUtilities.AMAZON_STORE_TINY_LINK, PackageUtilities.getStorePageTinyUrl(context))
        // The app-scheme link only while the store app is installed.
        assertEquals(PackageUtilities.GOOGLE_STORE_WEB_LINK, PackageUtilities.getStorePage(context))
        PackageUtilities.launchStorePage(context, "com.brarilia.vpn", "app")
        // The referrer holds "utm_source=app&utm_medium=crosslink" URL-encoded as one query value,
        // with the third argument as the source.
        assertEquals("amzn://apps/android?p=com.brarilia.vpn&referrer=utm_source%3Dapp%26utm_medium%3Dcrosslink",
            shadowOf(context).nextStartedActivity.data.toString())
        assertTrue(PackageUtilities.isPackageInstalled(context, context.packageName))
        // An absent package reports false rather than throwing.
        assertFalse(PackageUtilities.isPackageInstalled(context, "com.example.absent"))
    }

    @Test
    fun storageUtilitiesMeasureAndDelete() {
        // Android's part: the size of the volume holding the app's files.
        ShadowStatFs.registerStats(context.filesDir, 1000, 600, 500)
        val stats = StorageUtilities.getStorageData(context.filesDir.path)
        val block = 4096L
        assertEquals(1000 * block, stats.totalSpace)
        assertEquals(600 * block, stats.freeSpace)
        assertEquals(500 * block, stats.availableSpace)
        // Taken counts the reserved blocks (free but not available) too.
        assertEquals(500 * block, stats.takenSpace)
        val total = StorageUtilities.getTotalStorageData(context)
        // The total for the context renders as text starting with "total ".
        assertTrue(total.toString(context).startsWith("total "))
        // A null path gives a zero total instead of an exception.
        assertEquals(0, StorageUtilities.getStorageData(null as String?).totalSpace)
        val dir = File(context.filesDir, "a/b").apply { mkdirs() }
        File(dir, "f.txt").writeText("x")
        // deleteDir removes the nested directories and the file inside them, and returns true on
        // success.
        assertTrue(StorageUtilities.deleteDir(File(context.filesDir, "a")))
        assertFalse(File(context.filesDir, "a").exists())
    }

    @Test
    fun foregroundAppIsThisAppWithItsScreen() {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = context.packageName }))
        // The saved class name is what the utility reports as the app's current screen.
        ForegroundAppInfoUtility.saveCurrentBrariliaClassName("MainActivity")
        val utility = ForegroundAppInfoUtility(context)
        val info = utility.foregroundAppInfo
        assertEquals(context.packageName, info.packageName)
        assertEquals("MainActivity", info.className)
        // The store opened over one of the app's screens counts as that screen.
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = PackageUtilities.GOOGLE_STORE }))
        // With only the store's process running, the app and its last saved screen are reported
        // instead of the store.
        assertEquals(context.packageName + "/MainActivity", utility.foregroundAppInfo.let { it.packageName + "/" + it.className })
    }

    @Test
    fun foregroundAppIsTheProcessOfForegroundImportance() {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply { processName = "com.example.cached"; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED },
            ActivityManager.RunningAppProcessInfo().apply { processName = "com.example.browser"; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }))
        assertEquals("com.example.browser", ForegroundAppInfoUtility(context).foregroundAppInfo.packageName)
    }

    @Test
    fun deviceAdminStateIsOnWhileTheAppsAdminIsActive() {
        assertEquals("OFF", DeviceInfo.getDeviceAdminState(context))
        // Activating the app's admin receiver turns the state from "OFF" to "ON".
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(context, "com.brarilia.vpn.AdminReceiver"))
        assertEquals("ON", DeviceInfo.getDeviceAdminState(context))
    }

    @Test
    fun aRefreshTokenInTheJwtAlphabetIsRead() {
        // JWT segments are URL-safe Base64: this body's "??" encodes with a '_'.
        val body = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"??","cat":${System.currentTimeMillis() / 1000}}""".toByteArray())
        // A token issued this second counts as not expired.
        assertFalse(OAuthApiUtils.hasRefreshTokenExpiredLocally("eyJhbGciOiJIUzI1NiJ9.$body.c2ln"))
    }

    @Test
    fun preferencesKeepValuesAndSerializedObjects() {
        SharedPreferencesUtilities.putSerializable(context, "servers", arrayListOf("de-1", "nl-2"))
        // A round trip through preferences keeps the list's contents and order.
        assertEquals(arrayListOf("de-1", "nl-2"), SharedPreferencesUtilities.getSerializable(context, "servers", null))
        assertEquals(hashMapOf("a" to 1), ObjectSerializerUtility.deserializeStringToObject(ObjectSerializerUtility.serializeObjectToString(hashMapOf("a" to 1))))
        // Base64 of bytes that are not a serialized object gives null rather than an exception;
        // flag 0 is Base64.DEFAULT.
        assertNull(ObjectSerializerUtility.deserializeStringToObject(android.util.Base64.encodeToString("not serialized".toByteArray(), 0)))
        // With the "partner" preference removed, getPartnerId falls back to "acme".
        assertEquals("acme", GeneralPrefs.getPartnerId(context.also { SharedPreferencesUtilities.remove(it, "partner") }))
        // Before any GCM version has been saved, the value is -1.
        assertEquals(-1, GeneralPrefs.getGCMLastVersionCode(context))
        GeneralPrefs.setDeviceAdmin(context, true)
        assertTrue(GeneralPrefs.isDeviceAdmin(context))
    }

    @Test
    fun hashUtility() {
        // Digests come back as lowercase hex: 40 characters for SHA-1 and 32 for MD5.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtility.sha1("abc"))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtility.md5("abc"))
        // The salt is appended to the text before hashing: sha256("abc", "salt") equals
        // sha256("abcsalt").
        assertEquals(HashUtility.sha256("abcsalt"), HashUtility.sha256("abc", "salt"))
        // An empty salt gives the unsalted digest.
        assertEquals(HashUtility.sha256("abc"), HashUtility.getSHA256HashWithSalt("abc", ""))
        // 128 hex characters are the 64 bytes of a SHA-512 digest.
        assertEquals(128, HashUtility.sha512("abc").length)
        // The random salt is 32 lowercase hex characters, that is 16 bytes.
        assertTrue(HashUtility.getRandomSalt().matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun progressDialogAndViews() {
        // setup() takes the activity through create, start and resume, so the dialog has a window
        // to attach to.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val progress = ProgressDialogUtil(activity)
        progress.show("Connecting…")
        // The dialog created by show, taken from Robolectric's record of the latest one, so
        // dismiss can be checked on the same object.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        progress.dismiss()
        assertFalse(dialog.isShowing)

        val styled = ViewUtility.applyStyleToSubstring(Typeface.BOLD, "Hello World", "World") as Spanned
        val span = styled.getSpans(0, styled.length, StyleSpan::class.java).single()
        // "World" begins at index 6 of "Hello World", and the span ends at 11, one past its last
        // character (6 + 5).
        assertEquals(6, styled.getSpanStart(span))
        assertEquals(11, styled.getSpanEnd(span))
        val inner = TextView(activity)
        val group = LinearLayout(activity).apply { addView(LinearLayout(activity).apply { addView(inner) }) }
        // The TextView sits two layouts deep, so disabling must recurse through nested ViewGroups
        // to reach it.
        ViewUtility.setEnabledForAllNestedView(group, false)
        assertFalse(inner.isEnabled)
        // Two consecutive calls give different ids.
        assertNotEquals(ViewUtility.generateViewId(), ViewUtility.generateViewId())
    }

    @Test
    fun typefaceUtilReplacesTheSystemFonts() {
        @Suppress("UNCHECKED_CAST")
        val systemFonts = Typeface::class.java.getDeclaredField("sSystemFontMap").apply { isAccessible = true }.get(null) as MutableMap<String, Typeface>
        // Android's part: the system's font families (Robolectric loads none).
        systemFonts["sans-serif"] = Typeface.SANS_SERIF
        systemFonts["monospace"] = Typeface.MONOSPACE
        val before = Typeface.SANS_SERIF
        // The app ships no font; its one asset stands in for the font file.
        TypefaceUtil.overrideFont(context, "SANS_SERIF", "octopus-v2.png")
        assertNotSame(before, Typeface.SANS_SERIF)
        // Every entry of the family map, "monospace" too, now points at that same new typeface.
        assertTrue(systemFonts.values.all { it === Typeface.SANS_SERIF })
    }

    // Rules

    @Test
    fun tamperedCipherTextIsRejected() {
        val provider = EncryptionProviderAes.getInstance()
        val bytes = provider.encrypt("secret")
        // Flips a bit at the first byte, byte 20 and the last byte; each change on its own must
        // make decrypt return null.
        for (index in listOf(0, 20, bytes.size - 1)) {
            // copyOf keeps the original bytes intact for the next position; xor 1 changes only the
            // lowest bit, for example 0x41 becomes 0x40.
            val tampered = bytes.copyOf().also { it[index] = (it[index].toInt() xor 1).toByte() }
            assertNull(provider.decrypt(tampered))
        }
        val parts = provider.encryptToString("secret").split(":")
        val otherCipher = provider.encryptToString("other").split(":")[2]
        // The first two parts of one message joined with the cipher part of another: the parts are
        // checked together, so the mix is refused.
        assertNull(provider.decrypt("${parts[0]}:${parts[1]}:$otherCipher"))
        // Too short or empty input is refused before any parsing.
        assertNull(provider.decrypt(ByteArray(6)))
        assertNull(provider.decrypt(""))
    }

    @Test
    fun anotherKeyCannotDecrypt() {
        val cipherText = EncryptionProviderAes.getInstance().encryptToString("secret")
        // Overwrites the stored key with another 64-byte key (bytes 0 to 63) before a fresh
        // provider reads it.
        Settings.writeKey(ByteArray(64) { it.toByte() })
        // The fresh provider uses the new key, so cipher text made under the old one decrypts to
        // null.
        assertNull(freshProvider().decrypt(cipherText))
    }

    @Test
    fun theSameTextEncryptsDifferentlyEachTime() {
        val provider = EncryptionProviderAes.getInstance()
        val first = provider.encryptToString("same")
        assertNotEquals(first, provider.encryptToString("same"))
        // The first part differs as well, so it is produced anew on each call and makes equal text
        // encrypt to different output.
        assertNotEquals(first.split(":")[0], provider.encryptToString("same").split(":")[0])
    }
}

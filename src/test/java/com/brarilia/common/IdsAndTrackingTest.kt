/*
 * Checks how HardwareIdentifiers derives ids from the Android id and how it swaps a legacy id for
 * a new one on the server. It then checks TrackingManager by reading back what Mixpanel queued in
 * its local SQLite database. Each tracking test gets the manager through tracking() or an explicit
 * initialize, both wrapped in keepingTheTestsCrashHandler. The tests then poll that database with
 * queuedEvent or awaitTrue, because events reach the tables asynchronously. Some tests track a
 * final marker event and wait for it before counting, so earlier events have had time to be
 * written first.
 */
package com.brarilia.common

import android.database.sqlite.SQLiteDatabase
import android.provider.Settings.Secure
import com.brarilia.common.authentication.Authentication
import com.brarilia.common.database.Settings
import com.brarilia.common.events.ServerUIDUpdatedEvent
import com.brarilia.common.id.HardwareIdentifiers
import com.brarilia.common.id.HardwareIdentifiers.ID_TYPE
import com.brarilia.common.tracking.EventProperties
import com.brarilia.common.tracking.TrackingEvent
import com.brarilia.common.tracking.TrackingManager
import com.brarilia.common.utils.HashUtility
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.loginWithEmail
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hardware and tracking ids, the UID update worker, and tracking over Mixpanel. */
class IdsAndTrackingTest : CommonTest() {

    /**
     * Writes into the Settings.Secure table of the test context, which HardwareIdentifiers reads
     * as the Android id.
     */
    private fun setAndroidId(id: String) = Secure.putString(context.contentResolver, Secure.ANDROID_ID, id)

    @Test
    fun idsAreHashedFromTheAndroidIdAndKept() {
        setAndroidId("1a2b3c4d5e6f7a8b")
        // nameUUIDFromBytes makes a name-based (version 3) UUID, so the same Android id string
        // always yields the same UUID text.
        val uuid = UUID.nameUUIDFromBytes("1a2b3c4d5e6f7a8b".toByteArray()).toString()
        // The BRARILIA id is the SHA-1 of that UUID text, and the TRACKING id below is its SHA-256
        // salted with the package name.
        assertEquals(HashUtility.sha1(uuid), HardwareIdentifiers.getId(context, ID_TYPE.BRARILIA))
        assertEquals(HashUtility.sha256(uuid, context.packageName), HardwareIdentifiers.getId(context, ID_TYPE.TRACKING))
        // After the Android id changes, the BRARILIA id still matches the old hash, so the first
        // computed id is kept rather than derived again.
        setAndroidId("ffffeeeeddddcccc")
        assertEquals(HashUtility.sha1(uuid), HardwareIdentifiers.getId(context, ID_TYPE.BRARILIA))
    }

    @Test
    fun updateUidWorkerSendsTheNewIdForALegacyId() {
        initWorkManager()
        // The legacy login gave this device a server id; the connect client holds the same user's token.
        login { Authentication.loginEmail(context, EMAIL, PASSWORD, false, it) }
        ConnectClient.init(context, server.baseUrl(), "brarilia", "vpn-client", "client-secret", APP_ID, "vpn", "hw-1")
        runBlocking { loginWithEmail({}, EMAIL, PASSWORD, null, null) }
        // Read before the legacy id is written; in the other order getId would already return
        // "legacy-id" and newId would not be the hashed id.
        val newId = HardwareIdentifiers.getId(context, ID_TYPE.BRARILIA)
        SharedPreferencesUtilities.putString(context, "pref_hardware_id", "legacy-id")

        // While the legacy id is stored getId keeps returning it; the worker that replaces it
        // finishes later, signalled by ServerUIDUpdatedEvent.
        assertEquals("legacy-id", HardwareIdentifiers.getId(context, ID_TYPE.BRARILIA))
        awaitTrue { posted<ServerUIDUpdatedEvent>().isNotEmpty() }
        // The device record is matched by the id saved locally at login; its uid attribute must
        // hold the new id the worker sent.
        val device = server.resources("devices").first { it["id"].asString == Settings.readDeviceId() }
        assertEquals(newId, device.getAsJsonObject("attributes")["uid"].asString)
        assertEquals(newId, HardwareIdentifiers.getId(context, ID_TYPE.BRARILIA))
    }

    /** The events and people updates Mixpanel queued in its database, as JSON. */
    private fun queued(table: String): List<JSONObject> {
        // Before anything has been queued the database file may be missing, in which case an empty
        // list is returned.
        val db = context.getDatabasePath("mixpanel")
        if (!db.exists()) return emptyList()
        // Opened read-only; use closes the cursor and the database even if parsing a row throws.
        // generateSequence ends at the first null, that is when moveToNext finds no more rows, and
        // each row's data column is parsed as one JSONObject.
        return SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { d ->
            d.rawQuery("SELECT data FROM $table", null).use { c -> generateSequence { if (c.moveToNext()) JSONObject(c.getString(0)) else null }.toList() }
        }
    }

    private fun queuedEvent(name: String): JSONObject {
        // Polls until an event with this name is queued, then reads again and takes the last
        // match, so a repeated event returns its newest copy.
        awaitTrue { queued("events").any { it.optString("event") == name } }
        return queued("events").last { it.optString("event") == name }
    }

    private fun tracking(): TrackingManager {
        keepingTheTestsCrashHandler { TrackingManager.initialize(context, "test-token") }
        return TrackingManager.getInstance()
    }

    @Test
    fun trackFeatureQueuesTheEventWithItsPropertiesAndSuperProperties() {
        val tracking = tracking()
        tracking.registerSuperProperties(JSONObject().put("plan", "free"))
        // The three parts of the TrackingEvent are queued as one name joined by underscores,
        // "vpn_connect_tapped", which is the name read below.
        tracking.trackFeature(TrackingEvent("vpn", "connect", "tapped"), EventProperties().apply { putProperty("server", "de-1") })
        val properties = queuedEvent("vpn_connect_tapped").getJSONObject("properties")
        assertEquals("de-1", properties.getString("server"))
        // "plan" was registered as a super property, not passed with this event, so its presence
        // shows super properties are merged into the event's properties.
        assertEquals("free", properties.getString("plan"))
        tracking.flush()
    }

    @Test
    fun timedEventsCarryTheirDuration() {
        val tracking = tracking()
        tracking.signalTimeEventStarted(TrackingEvent("Scan"))
        tracking.signalTimeEventEnded(TrackingEvent("Scan"))
        // The "\$" escape keeps Kotlin from reading "$duration" as a string template; that
        // property is what a started-then-ended timed event gains.
        assertTrue(queuedEvent("Scan").getJSONObject("properties").has("\$duration"))
    }

    @Test
    fun identifyAliasAndIncrementGoToThePerson() {
        val tracking = tracking()
        tracking.identify("user-42")
        assertEquals("user-42", tracking.people.distinctId)
        tracking.alias("ann-alias", "user-42")
        assertEquals("ann-alias", queuedEvent("\$create_alias").getJSONObject("properties").getString("alias"))
        tracking.incrementInt(TrackingEvent("connections"), 3)
        // Increments go to the "people" table as a "$add" update; optJSONObject gives null for
        // other update kinds, so the ?. skips them.
        awaitTrue { queued("people").any { it.optJSONObject("\$add")?.optInt("connections") == 3 } }
    }

    // Rules

    @Test
    fun limitedEventsStopAtTheirLimit() {
        val tracking = tracking()
        // Three calls against a limit of 2: the third is dropped, and the counter kept under
        // "tracking_" plus the lowercased event name plus "_limit" stays at 2 instead of reaching
        // 3.
        repeat(3) { tracking.trackLimitedEvent(TrackingEvent("Rate_Shown"), 2) }
        // Tracked after the limited events and awaited as a marker before counting, so the count
        // doesn't run ahead of the queue.
        tracking.trackFeature(TrackingEvent("After"))
        queuedEvent("After")
        assertEquals(2, queued("events").count { it.optString("event") == "Rate_Shown" })
        assertEquals(2, SharedPreferencesUtilities.getInt(context, "tracking_rate_shown_limit"))
    }

    @Test
    fun aTrackingConfigFiltersEvents() {
        // The lambda filters events: one for which it returns false, here any event named
        // "Hidden", is not queued.
        keepingTheTestsCrashHandler { TrackingManager.initialize(context, "test-token") { it.event != "Hidden" } }
        val tracking = TrackingManager.getInstance()
        tracking.trackFeature(TrackingEvent("Hidden"))
        tracking.trackFeature(TrackingEvent("Shown"))
        queuedEvent("Shown")
        assertTrue(queued("events").none { it.optString("event") == "Hidden" })
    }

    @Test
    fun invalidAndroidIdsFallBackToAnotherSource() {
        // A blacklisted Android id is not used; the id then comes from another source.
        setAndroidId("9774d56d682e549c")
        val id = HardwareIdentifiers.getHardwareId(context)
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".toByteArray()).toString(), id)
        // 36 characters is the length of a UUID in its canonical text form, so the fallback source
        // still yields a UUID.
        assertEquals(36, id.length)
        setAndroidId("0".repeat(40))
        assertNotEquals(UUID.nameUUIDFromBytes("0".repeat(40).toByteArray()).toString(), HardwareIdentifiers.getHardwareId(context))
        // A valid one maps to the same UUID each time.
        setAndroidId("1a2b3c4d5e6f7a8b")
        assertEquals(HardwareIdentifiers.getHardwareId(context), HardwareIdentifiers.getHardwareId(context))
    }

    @Test
    fun aLegacyIdIsReturnedUntilTheServerTookTheNewOne() {
        initWorkManager()
        SharedPreferencesUtilities.putString(context, "pref_hardware_id", "legacy-id")
        // No server device id yet: the worker retries and the legacy id stays.
        assertEquals("legacy-id", HardwareIdentifiers.getId(context, ID_TYPE.BRARILIA))
        // Even while the legacy id is returned, the new BRARILIA id is already stored under
        // PREF_BRARILIA_ID.
        assertTrue(SharedPreferencesUtilities.getString(context, HardwareIdentifiers.PREF_BRARILIA_ID).isNotEmpty())
        // Once the legacy id is cleared, getId returns the stored new id.
        HardwareIdentifiers.clearRpcHardwareId(context)
        assertEquals(SharedPreferencesUtilities.getString(context, HardwareIdentifiers.PREF_BRARILIA_ID), HardwareIdentifiers.getId(context, ID_TYPE.BRARILIA))
    }
}

/**
 * Mixpanel's crash handler ends the process (exit 10) on any uncaught exception of any thread; the
 * test JVM keeps its own handler so that a stray background failure can't end the whole test class.
 */
fun keepingTheTestsCrashHandler(block: () -> Unit) {
    // Read before block runs, so the handler in place before initialize is the one put back
    // afterwards.
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    block()
    Thread.setDefaultUncaughtExceptionHandler(handler)
}

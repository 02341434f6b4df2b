/*
 * Checks when RateMeDialogUtils lets the rate-me dialog appear, with its state kept in the
 * application's shared preferences. The tests count interactions through the utility's setters,
 * show the real dialog in a UiExample host and tap its buttons, then back-date the last display
 * time to test the waiting period.
 */
package com.brarilia.common.ui

import android.widget.Button
import com.brarilia.common.R
import com.brarilia.common.ui.dialogs.RateMeDialogUtils
import com.brarilia.common.ui.example.UiExample
import com.brarilia.common.utils.SharedPreferencesUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** The rules of the rate-me dialog: interactions, days since it was last shown, and a rated app. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class RateMeRulesTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so only tests that show the dialog build the host.
     */
    private val host by lazy { UiExample.host() }

    /**
     * Writes the last display time directly as now minus the given days. For example, 9 days gives
     * 9 × 86,400,000 = 777,600,000 ms before now.
     */
    private fun shownDaysAgo(days: Long) = SharedPreferencesUtilities.putLong(app, RateMeDialogUtils.LAST_DIALOG_DISPLAY_TIME_PREF,
        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))

    /** Shows the dialog as the app does and taps one of its buttons. */
    private fun showAndTap(button: Int) {
        // Shows the dialog the way the app does and checks its description before tapping the
        // given button id.
        RateMeDialogUtils.showRateMeDialog(host, R.string.app_name, "Do you like the app?")
        val dialog = UiExample.shownDialog(host)!!
        assertEquals("Do you like the app?", UiExample.text(dialog.view, R.id.dialog_desc))
        dialog.requireView().findViewById<Button>(button)!!.performClick()
    }

    @Test
    fun needsThreeInteractionsOfAnyKind() {
        assertFalse(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
        // Each setter counts as one interaction whatever flag it is given. After two calls the
        // dialog is still not due; the third call makes it due.
        RateMeDialogUtils.setDeviceUnlocked(app, false)
        RateMeDialogUtils.setLocatedOrYellTriggered(app, true)
        assertFalse(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
        RateMeDialogUtils.setScanSchedulerActivated(app, false)
        assertTrue(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
        // The flags are stored apart from the count and read back as set.
        assertTrue(RateMeDialogUtils.wasLocatedOrYellTriggered(app))
        assertFalse(RateMeDialogUtils.wasDeviceUnlocked(app))
    }

    @Test
    fun notNowWaitsTenDaysFromWhenItWasShown() {
        repeat(3) { RateMeDialogUtils.increaseNoOfUserInteractions(app) }
        // Three interactions make the dialog due. After "not now" it is not due at once, is still
        // not due after 9 days, and is due again after 10.
        showAndTap(R.id.btn_negative)
        assertFalse(RateMeDialogUtils.isAppRated(app))
        assertFalse(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
        shownDaysAgo(9)
        assertFalse(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
        shownDaysAgo(10)
        assertTrue(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
    }

    @Test
    fun aRatedAppIsNeverAskedAgain() {
        repeat(3) { RateMeDialogUtils.increaseNoOfUserInteractions(app) }
        // The positive button marks the app rated. Then neither 30 days nor a further interaction
        // brings the dialog back.
        showAndTap(R.id.btn_positive)
        assertTrue(RateMeDialogUtils.isAppRated(app))
        shownDaysAgo(30)
        RateMeDialogUtils.increaseNoOfUserInteractions(app)
        assertFalse(RateMeDialogUtils.shouldDisplayRateMeDialog(app))
    }
}

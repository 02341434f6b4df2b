/*
 * Decides when to ask the user to rate the app, shows that prompt, and keeps the state behind the
 * decision in shared preferences. Each feature setter stores its flag and bumps a shared
 * interaction counter. shouldDisplayRateMeDialog needs that counter to reach three, the app to be
 * unrated, and ten days since the last showing. showRateMeDialog stamps the display time, and its
 * positive button opens the store page through gotoRatingPage, which sets the rated flag and so
 * ends all later prompts.
 */
package com.brarilia.common.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.R;
import com.brarilia.common.tracking.EventProperties;
import com.brarilia.common.tracking.TrackingEvent;
import com.brarilia.common.tracking.TrackingManager;
import com.brarilia.common.utils.ActivityUtility;
import com.brarilia.common.utils.PackageUtilities;
import com.brarilia.common.utils.SharedPreferencesUtilities;

import java.util.concurrent.TimeUnit;

public class RateMeDialogUtils {

    /**
     * Event name sent for both button clicks; the EVENT_PROP value of "negative" or "positive"
     * tells them apart.
     */
    private static final String EVENT_NAME = "RateMeDialog_Click";
    private static final String EVENT_PROP = "action";

    private static final String APP_RATED_PREF = "app_rated";

    /**
     * Public preference keys; each setter and its matching was-getter below write and read the
     * same key.
     */
    public static final String LAST_DIALOG_DISPLAY_TIME_PREF = "last_dialog_display_time_pref";
    public static final String USER_INTERACTIONS_PREF = "userInteractions";
    public static final String DEVICE_UNLOCKED_PREF = "device_unlocked";
    public static final String SCAN_SCHEDULER_ACTIVATED_PREF = "scanSchedulerActivated";
    public static final String DEVICE_LOCATED_OR_YELL_TRIGGERED_PREF = "located_or_yell_triggered";
    public static final String EMAIL_SENT_TO_BREACHED_CONTACT_PREF = "sent_email_to_breached_contact";

    private final static int MIN_USER_INTERACTIONS_BEFORE_RATE_DIALOG_IS_SHOWN = 3;
    /**
     * Converted to milliseconds in shouldDisplayRateMeDialog: 10 days is 864,000,000 ms.
     */
    private final static int DAYS_BETWEEN_RATE_REQUESTS = 10;

    /**
     * Shows the prompt with no tracking, because feature and subFeature are null.
     */
    public static void showRateMeDialog(final FragmentActivity activity, int title, int desc) {
        showRateMeDialog(activity, title, desc, null, null, null);
    }

    /**
     * Passes 0 as the resource description, so the full overload uses the desc string as the
     * dialog text.
     */
    public static void showRateMeDialog(final FragmentActivity activity, int title, String desc) {
        showRateMeDialog(activity, title, 0, desc, null, null);
    }

    public static void showRateMeDialog(final FragmentActivity activity, int title, int desc, final String label, final String feature, final String subFeature) {

        // One properties object is shared by both button listeners; each click overwrites the
        // action value before sending.
        final EventProperties attr = new EventProperties();
        BrariliaDialog.Builder builder = new BrariliaDialog.Builder(activity)
                .setTitle(title)
                .setNegativeButton(R.string.not_now, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tracking happens only when both feature and subFeature are given; the
                        // dialog behaves the same either way.
                        if (feature != null && subFeature != null) {
                            final TrackingEvent trackingEvent = new TrackingEvent(feature, subFeature, EVENT_NAME);
                            attr.putProperty(EVENT_PROP, "negative");
                            TrackingManager.getInstance().trackFeature(trackingEvent, attr);
                        }
                    }
                })
                .setPositiveButton(R.string.rateMeDialog_possitiveBtn, R.drawable.settings_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (feature != null && subFeature != null) {
                            final TrackingEvent trackingEvent = new TrackingEvent(feature, subFeature, EVENT_NAME);
                            attr.putProperty(EVENT_PROP, "positive");
                            TrackingManager.getInstance().trackFeature(trackingEvent, attr);
                        }
                        // Opening the store also marks the app as rated, which blocks every later
                        // prompt.
                        gotoRatingPage(view.getContext());
                    }
                })
                .addImage(R.drawable.stars)
                .setCancelable(false);

        // A description resource of 0 means none was given, so the label string is used instead.
        if (desc == 0) {
            builder.setDesc(label);
        } else {
            builder.setDesc(desc);
        }

        builder.show(activity.getSupportFragmentManager());

        // The display time is saved as soon as the dialog is shown, before any button is pressed,
        // which restarts the ten-day wait.
        saveDisplayTime(activity);
    }

    /**
     * Returns true only when the app is unrated, at least three interactions are recorded, and
     * either the dialog was never shown or ten days have passed. Example: four interactions and a
     * last showing five days ago give false; after ten days or more the result is true.
     */
    public synchronized static boolean shouldDisplayRateMeDialog(final Context context) {

        boolean wasPreviouslyRated = SharedPreferencesUtilities.getBoolean(context, APP_RATED_PREF, false);
        if (wasPreviouslyRated) {
            return false;
        }

        if (getNoOfUserInteractions(context) < MIN_USER_INTERACTIONS_BEFORE_RATE_DIALOG_IS_SHOWN) {
            return false;
        }

        long lastUpdateTimePref = SharedPreferencesUtilities.getLong(context, LAST_DIALOG_DISPLAY_TIME_PREF, 0);
        long daysBetweenRequests = TimeUnit.DAYS.toMillis(DAYS_BETWEEN_RATE_REQUESTS);

        // A stored time of 0 means the dialog was never shown, so it may appear at once.
        return lastUpdateTimePref == 0
                || (System.currentTimeMillis() - lastUpdateTimePref) >= daysBetweenRequests;
    }

    public static boolean isAppRated(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, APP_RATED_PREF, false);
    }

    /**
     * Save an interaction to shared preferences
     *
     * @param context activity context
     */
    public static void increaseNoOfUserInteractions(Context context) {
        // Reads the stored count, adds one and writes it back; a missing value starts at 0, so the
        // first call stores 1.
        int userInteractions = getNoOfUserInteractions(context);
        userInteractions++;
        SharedPreferencesUtilities.putInt(context, USER_INTERACTIONS_PREF, userInteractions);
    }

    private static int getNoOfUserInteractions(Context context) {
        return SharedPreferencesUtilities.getInt(context, USER_INTERACTIONS_PREF, 0);
    }

    /**
     * Set as activated the scan scheduler preference
     *
     * @param context   activity context
     * @param activated boolean
     */
    public static void setScanSchedulerActivated(Context context, boolean activated) {
        SharedPreferencesUtilities.putBoolean(context, SCAN_SCHEDULER_ACTIVATED_PREF, activated);
        increaseNoOfUserInteractions(context);
    }

    /**
     * Save to shared preferences that an email was sent to a breached contact
     *
     * @param context activity context
     */
    public static void setEmailSentToBreachedContact(Context context, boolean emailSent) {
        SharedPreferencesUtilities.putBoolean(context, EMAIL_SENT_TO_BREACHED_CONTACT_PREF, emailSent);
        increaseNoOfUserInteractions(context);
    }

    /**
     * Save to shared preferences that device was locate or yell triggered
     *
     * @param context activity context
     */
    public static void setLocatedOrYellTriggered(Context context, boolean locatedOrYellTriggered) {
        SharedPreferencesUtilities.putBoolean(context, DEVICE_LOCATED_OR_YELL_TRIGGERED_PREF, locatedOrYellTriggered);
        increaseNoOfUserInteractions(context);
    }

    /**
     * Save to shared preferences that device was unlocked
     *
     * @param context activity context
     */
    public static void setDeviceUnlocked(Context context, boolean unlocked) {
        SharedPreferencesUtilities.putBoolean(context, DEVICE_UNLOCKED_PREF, unlocked);
        increaseNoOfUserInteractions(context);
    }

    /**
     * These getters return false when the key was never written.
     */
    public static boolean wasScanSchedulerActivated(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, SCAN_SCHEDULER_ACTIVATED_PREF, false);
    }

    public static boolean wasEmailSentToBreachedContact(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, EMAIL_SENT_TO_BREACHED_CONTACT_PREF, false);
    }

    public static boolean wasLocatedOrYellTriggered(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, DEVICE_LOCATED_OR_YELL_TRIGGERED_PREF, false);
    }

    public static boolean wasDeviceUnlocked(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, DEVICE_UNLOCKED_PREF, false);
    }

    /**
     * Builds the store link by appending this package name to the store page prefix from
     * PackageUtilities. It starts the link in a new task because the context may not be an
     * activity, then records the app as rated.
     */
    static void gotoRatingPage(Context context) {
        Uri uri = Uri.parse(PackageUtilities.getStorePage(context) + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtility.startActivity(context, goToMarket);

        SharedPreferencesUtilities.putBoolean(context, APP_RATED_PREF, true);
    }

    /**
     * Stores the current wall-clock time in milliseconds, which shouldDisplayRateMeDialog compares
     * against the ten-day gap.
     */
    static void saveDisplayTime(final Context context) {
        SharedPreferencesUtilities.putLong(context, LAST_DIALOG_DISPLAY_TIME_PREF, System.currentTimeMillis());
    }
}

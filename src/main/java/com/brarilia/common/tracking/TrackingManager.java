/*
 * Process-wide singleton wrapping one MixpanelAPI built from the first successful initialize call;
 * getInstance throws until that call has run, and later initialize calls are ignored. The track,
 * timing and limited methods first ask the optional ITrackingConfig whether the event may be sent,
 * while super properties, identify, alias, people and increment calls go straight to Mixpanel.
 * trackLimitedEvent caps how often an event is sent by keeping a per-event counter in shared
 * preferences.
 */
package com.brarilia.common.tracking;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TrackingManager {

    /**
     * Returning false stops track, timed start and timed end for that event.
     */
    public static interface ITrackingConfig {
        public boolean isTracked(TrackingEvent event);
    }

    private static final String TAG = TrackingManager.class.getSimpleName();

    private static TrackingManager INSTANCE;

    private MixpanelAPI mMixpanelAPI = null;
    private Context mAppContext;
    private ITrackingConfig mTrackingConfig;


    public static TrackingManager getInstance() {

        if (INSTANCE == null) {
            throw new IllegalStateException("Mixpanel was not initialized yet");
        }
        return INSTANCE;
    }

    public static void initialize(Context context, String appToken) {
       // Only the application context is kept, so the singleton does not hold an activity.
       if (INSTANCE == null)
       INSTANCE = new TrackingManager(context.getApplicationContext(), appToken, null);
    }

    public static void initialize(Context context, String appToken, ITrackingConfig trackingConfig) {
        if (INSTANCE == null)
            INSTANCE = new TrackingManager(context.getApplicationContext(), appToken, trackingConfig);
    }

    private TrackingManager(Context context, String appToken, ITrackingConfig trackingConfig) {
        // An empty or null token throws before INSTANCE is set, so initialize can be called again.
        if (TextUtils.isEmpty(appToken)) {
            throw new IllegalArgumentException("Invalid initialization arguments");
        }
        mAppContext = context;
        mMixpanelAPI = MixpanelAPI.getInstance(mAppContext, appToken);
        mTrackingConfig = trackingConfig;
    }

    public void trackFeature(TrackingEvent eventName) {
        trackFeature(eventName, null);
    }

    public void trackFeature(TrackingEvent eventName, JSONObject properties) {
        // A null config means every event is tracked.
        boolean shouldTrack = mTrackingConfig == null || mTrackingConfig.isTracked(eventName);
        if (shouldTrack) {
            if (mMixpanelAPI == null) {
                return;
            }
            mMixpanelAPI.track(eventName.getEvent(), properties);
            Log.d(TAG, "Tracked : " + eventName.getEvent());
        }
    }

    /**
     * The later signalTimeEventEnded for the same event string sends it with the elapsed time.
     */
    public void signalTimeEventStarted(TrackingEvent eventName){
        boolean shouldTrack = mTrackingConfig == null || mTrackingConfig.isTracked(eventName);
        if (shouldTrack) {
            if (mMixpanelAPI == null) {
                return;
            }
            mMixpanelAPI.timeEvent(eventName.getEvent());
        }
    }

    public void signalTimeEventEnded(TrackingEvent eventName ){
        boolean shouldTrack = mTrackingConfig == null || mTrackingConfig.isTracked(eventName);
        if (shouldTrack) {
            if (mMixpanelAPI == null) {
                return;
            }
            mMixpanelAPI.track(eventName.getEvent());
            Log.d(TAG, "Tracked : " + eventName.getEvent());
        }
    }

    public void trackLimitedEvent(TrackingEvent eventName, int maxNumberOfEvent) {
        trackLimitedEvent(eventName, null, maxNumberOfEvent);
    }

    public void registerSuperProperties(JSONObject properties) {
        mMixpanelAPI.registerSuperProperties(properties);
    }

    public void trackLimitedEvent(TrackingEvent eventName, JSONObject properties, int maxNumberOfEvent) {
        // Example: event "App_Open" with a max of 3 uses key "tracking_app_open_limit"; calls one
        // to three store 1, 2 and 3, and the fourth computes 4 and sends nothing.
        String key = "tracking_" + eventName.getEvent().toLowerCase() + "_limit";
        int count = SharedPreferencesUtilities.getInt(mAppContext, key, 0) + 1;
        if (count <= maxNumberOfEvent) {
            trackFeature(eventName, properties);
            // The count is stored after trackFeature even when the config filtered the event out.
            SharedPreferencesUtilities.putInt(mAppContext, key, count);
        }
    }

    /**
     * Make people analytics operation tied to an distinct id. See {@see TrackingManager#getPeople}
     * @param distinctId event distinct id or null if random distinct id should be used
     */
    public void identify(String distinctId) {
        // With null, only the people profile is tied to Mixpanel's current distinct id; the event
        // id is left unchanged.
        if (distinctId != null) {
            mMixpanelAPI.identify(distinctId);
            mMixpanelAPI.getPeople().identify(distinctId);
        } else {
            mMixpanelAPI.getPeople().identify(mMixpanelAPI.getDistinctId());
        }
    }

    public void alias(String alias, String distinctId) {
        mMixpanelAPI.alias(alias, distinctId);
    }

    public MixpanelAPI.People getPeople() {
        return mMixpanelAPI.getPeople();
    }

    public void incrementInt(TrackingEvent name, int num) {
        Map<String, Number> increment = new HashMap<>();
        // The event's full string is the name of the people property increased by num.
        increment.put(name.getEvent(), num);
        mMixpanelAPI.getPeople().increment(increment);
    }

    public void flush() {
        if (mMixpanelAPI != null) {
            mMixpanelAPI.flush();
        }
    }
}

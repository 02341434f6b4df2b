/*
 * Holds an event string for TrackingManager plus an optional feature name that ITrackingConfig
 * filters can read. The simple form leaves the feature empty, while the three-part form joins its
 * parts with underscores.
 */
package com.brarilia.common.tracking;

public class TrackingEvent {

    private static final String SEPARATOR = "_";
    private String mFullEventString;
    private String mFeature = "";

    /* If mixpanel event is simple string */
    public TrackingEvent(String event) {
        this.mFullEventString = event;
    }

    /* If mixpanel event has  <appName>_<featureName>_<eventName> format */
    public TrackingEvent(String appName, String feature, String eventName){
        // Example: ("app", "search", "open") gives event "app_search_open" and feature "search".
        this(feature, buildEventName(appName,feature, eventName));
    }

    /**
     * Takes the feature first and the full string second, the reverse order of the public
     * constructor.
     */
    protected TrackingEvent(String feature, String eventString) {
        this.mFullEventString = eventString;
        this.mFeature = feature;
    }


    /**
     * A null part is appended as the text "null".
     */
    private static String buildEventName(String appName, String feature, String eventName) {
        StringBuilder sb = new StringBuilder();
        sb.append(appName).append(SEPARATOR).append(feature).append(SEPARATOR).append(eventName);
        return sb.toString();
    }

    public String getFeatureName() {
        return mFeature;
    }

    public String getEvent() {
        return mFullEventString;
    }
}

/*
 * Subclass of JSONObject whose putProperty overloads wrap put for int, long, Object, boolean and
 * double values, so callers need no try/catch. A JSONException is logged under the class name and
 * swallowed, leaving the key as it was. Being a JSONObject, an instance can be passed wherever
 * TrackingManager takes event or super properties.
 */
package com.brarilia.common.tracking;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventProperties extends JSONObject {
    private static final String TAG = EventProperties.class.getSimpleName();

    public void putProperty(String property, int value) {
        try {
            put(property, value);
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception", e);
        }
    }

    public void putProperty(String property, long value) {
        try {
            put(property, value);
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception", e);
        }
    }

    /**
     * Object values go through JSONObject's own checks; a rejected value is only logged.
     */
    public void putProperty(String property, Object value) {
        try {
            put(property, value);
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception", e);
        }
    }

    public void putProperty(String property, boolean value) {
        try {
            put(property, value);
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception", e);
        }
    }

    /**
     * A NaN or infinite double makes put throw, so such a value is logged and not stored.
     */
    public void putProperty(String property, double value) {
        try {
            put(property, value);
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception", e);
        }
    }
}

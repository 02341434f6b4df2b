/*
 * Provides typed static getters and setters for app-wide flags and strings. Each value maps to one
 * fixed preference key and is stored through SharedPreferencesUtilities with the caller's Context.
 * No state is held here: every call reads or writes the preference store directly, so a value
 * written by one component, such as the authentication callback, is seen at once by others.
 * Getters that pass a default return it when the key has never been written.
 */
package com.brarilia.common;

import android.content.Context;

import com.brarilia.common.utils.SharedPreferencesUtilities;

public class GeneralPrefs {
    /**
     * These key strings are what gets persisted, so renaming one orphans values already saved
     * under the old name on installed devices.
     */
    private static final String OE_SERVER_OPERATION="operation";
    private static final String GCM_UPDATE_LAST_VERSION = "prefs_gcm_update_last_version";
    private static final String ANONYMOUS_USER_KEY = "anonymous_user_key";
    private static final String REGISTERED_KEY = "registered_anonymously";
    private static final String GCM_REGISTERED = "prefs_gcm_registered";
    private static final String DEVICE_ADMINISTRATOR_KEY = "device_aministrator_key";
    private static final String OAUTH_SECRET_KEY = "OAUTH_SECRET";
    private static final String PARTNER_ID = "partner";
    private static final String APP_ID = "app_id";
    /**
     * Returned by getPartnerId until setPartnerId has stored a value.
     */
    private static final String DEFAULT_PARTNER_ID = "acme";

    public static boolean isAnonymous(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, ANONYMOUS_USER_KEY);
    }

    public static void setAnonymous(Context context, boolean isAnonymous) {
        SharedPreferencesUtilities.putBoolean(context, ANONYMOUS_USER_KEY, isAnonymous);
    }

    public static void setRegistered(Context context, boolean isRegistered) {
        SharedPreferencesUtilities.putBoolean(context, REGISTERED_KEY, isRegistered);
    }

    /**
     * AuthenticationCallback sets this to true on a login whose user has a valid email and never
     * writes false, while it rewrites the anonymous flag on every successful login.
     */
    public static boolean isRegistered(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, REGISTERED_KEY);
    }

    public static boolean isDeviceAdmin(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, DEVICE_ADMINISTRATOR_KEY);
    }

    public static void setDeviceAdmin(Context context, boolean isAdmin) {
        SharedPreferencesUtilities.putBoolean(context, DEVICE_ADMINISTRATOR_KEY, isAdmin);
    }

    public static void setGCMLastVersionCode(Context context, int version) {
        SharedPreferencesUtilities.putInt(context, GCM_UPDATE_LAST_VERSION, version);
    }

    /**
     * -1 comes back when no version has been stored, so on first run it differs from any real
     * version code a caller compares it with.
     */
    public static int getGCMLastVersionCode(Context context) {
        return SharedPreferencesUtilities.getInt(context, GCM_UPDATE_LAST_VERSION, -1);
    }

    public static void setGcmRegistered(Context context, boolean isGcmRegistered) {
        SharedPreferencesUtilities.putBoolean(context, GCM_REGISTERED, isGcmRegistered);
    }

    /**
     * The explicit false default makes a device that never registered read as not registered.
     */
    public static boolean isGcmRegistered(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, GCM_REGISTERED, false);
    }

    public static void setAppId(Context context, String value) {
        SharedPreferencesUtilities.putString(context,APP_ID, value);
    }
    public static String getAppId(Context context) {
        return SharedPreferencesUtilities.getString(context, APP_ID);
    }
    /**
     * For callers that need their own fallback when APP_ID has never been set.
     */
    public static String getAppId(Context context, String defaultValue){
        return SharedPreferencesUtilities.getString(context, APP_ID, defaultValue);
    }

    public static void setPartnerId(Context context, String partnerId) {
        SharedPreferencesUtilities.putString(context, PARTNER_ID, partnerId);
    }

    public static String getPartnerId(Context context){
        return SharedPreferencesUtilities.getString(context, PARTNER_ID, DEFAULT_PARTNER_ID);
    }

    public static void setOauthSecret(Context context, String oauthSecret) {
        SharedPreferencesUtilities.putString(context, OAUTH_SECRET_KEY, oauthSecret);
    }

    public static String getOauthSecret(Context context) {
        return SharedPreferencesUtilities.getString(context, OAUTH_SECRET_KEY);
    }

    public static void setOeServerOperation(Context context, String operation){
        SharedPreferencesUtilities.putString(context,OE_SERVER_OPERATION,operation);
    }
    public static String getOeServerOperation(Context context){
        // An empty string, not null, comes back when no operation has been saved.
        return SharedPreferencesUtilities.getString(context,OE_SERVER_OPERATION,"");
    }

}

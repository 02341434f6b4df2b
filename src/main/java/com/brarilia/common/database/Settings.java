package com.brarilia.common.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.brarilia.common.licensing.models.restful.License;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's own store of values that outlive a session. It is available once the app has
 * opened it with {@link #init(Context)}.
 */
public class Settings
{
    private static final String PREFS_NAME = "BrariliaCommonSettings";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LICENSES = "licenses";
    private static final String KEY_USER_PROFILE = "user_profile";
    private static final String KEY_ENCRYPTION_KEY = "encryption_key";
    private static final String KEY_GCM_ID = "gcm_id";

    private static SharedPreferences sPrefs;

    public static void init(Context context)
    {
        sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAvailable()
    {
        return sPrefs != null;
    }

    public static String readDeviceId()
    {
        return sPrefs.getString(KEY_DEVICE_ID, null);
    }

    public static void saveDeviceId(String deviceId)
    {
        sPrefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /**
     * The stored encryption key, or null when none was written.
     */
    public static byte[] readKey()
    {
        String key = sPrefs.getString(KEY_ENCRYPTION_KEY, null);
        return key == null ? null : Base64.decode(key, Base64.NO_WRAP);
    }

    public static void writeKey(byte[] key)
    {
        sPrefs.edit().putString(KEY_ENCRYPTION_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
    }

    /**
     * The push (GCM) registration id of this device, or null before registration.
     */
    public static String readGCMId()
    {
        return sPrefs.getString(KEY_GCM_ID, null);
    }

    public static void saveGCMId(String gcmId)
    {
        sPrefs.edit().putString(KEY_GCM_ID, gcmId).apply();
    }

    /**
     * The cached licenses (a list the caller may change), empty when none were saved.
     */
    public static List<License> readLicenses()
    {
        String json = sPrefs.getString(KEY_LICENSES, null);
        List<License> licenses = json == null ? null : new Gson().<List<License>>fromJson(json, new TypeToken<List<License>>() {}.getType());
        return licenses != null ? licenses : new ArrayList<License>();
    }

    public static void saveLicenses(List<License> licenses)
    {
        sPrefs.edit().putString(KEY_LICENSES, new Gson().toJson(licenses)).apply();
    }

    /**
     * The saved user profile as JSON, or null when none was saved.
     */
    public static String readUserProfile()
    {
        return sPrefs.getString(KEY_USER_PROFILE, null);
    }

    public static void saveUserProfile(String json)
    {
        sPrefs.edit().putString(KEY_USER_PROFILE, json).apply();
    }
}

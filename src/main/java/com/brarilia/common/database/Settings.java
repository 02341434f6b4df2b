package com.brarilia.common.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own store of values that outlive a session. It is available once the app has
 * opened it with {@link #init(Context)}.
 */
public class Settings
{
    private static final String PREFS_NAME = "BrariliaCommonSettings";
    private static final String KEY_DEVICE_ID = "device_id";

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
}

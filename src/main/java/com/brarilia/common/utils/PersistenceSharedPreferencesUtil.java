package com.brarilia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in their own preferences file, apart from the default file of
 * SharedPreferencesUtilities, so clearing that one keeps them. A missing key reads as null.
 */
public class PersistenceSharedPreferencesUtil {

    private static final String PREFS_NAME = "persistence_prefs";

    private PersistenceSharedPreferencesUtil() {
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String fieldKey, String value) {
        getSharedPreferences(context).edit().putString(fieldKey, value).apply();
    }

    public static String getString(Context context, String fieldKey) {
        return getSharedPreferences(context).getString(fieldKey, null);
    }
}

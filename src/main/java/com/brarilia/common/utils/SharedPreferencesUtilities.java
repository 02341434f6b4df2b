/*
 * Static wrappers over the app's default SharedPreferences file for typed reads, writes, removal
 * and clearing. Every write takes a fresh editor, makes one change and commits it through
 * saveChanges, which uses apply: the change is visible in memory at once and reaches disk in the
 * background. Getters without a default fall back to an empty string, false or zero. Serializable
 * values are stored as Base64 strings from ObjectSerializerUtility and decoded on read, with
 * optional remapping of old class names.
 */
package com.brarilia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class SharedPreferencesUtilities {

    /**
     * Fallbacks for the getters that take no default. getInt on a missing key returns 0, the same
     * as a stored 0, so use containsField when the difference matters.
     */
    private static final String DEFAULT_STRING = "";
    private static final boolean DEFAULT_BOOLEAN = false;
    private static final int DEFAULT_INT = 0;
    private static final float DEFAULT_FLOAT = 0F;
    private static final long DEFAULT_LONG = 0L;

    private SharedPreferencesUtilities() {
    }

    /**
     * Returns the shared preferences object.
     *
     * @param context The calling context
     * @return The prefs object
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns an editor
     *
     * @param context The calling context
     * @return An editor
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    /**
     * Asynchronously saves the changes contained in the given editor
     *
     * @param editor The editor to be saved
     */
    public static void saveChanges(SharedPreferences.Editor editor) {
        // apply returns at once and reports no error; later reads through getSharedPreferences
        // already see the change.
        editor.apply();
    }

    /**
     * Clears all the data contained in the shared preferences.
     *
     * @param context The calling Context
     */
    public static void clear(Context context) {
        // Removes every key of the default preferences file, including keys that other parts of
        // the app wrote.
        saveChanges(getEditor(context).clear());
    }

    public static void remove(Context context, String fieldKey) {
        saveChanges(getEditor(context).remove(fieldKey));
    }

    public static boolean containsField(Context context, String key) {
        return getSharedPreferences(context).contains(key);
    }

    public static void putString(Context context, String fieldKey, String value) {
        saveChanges(getEditor(context).putString(fieldKey, value));
    }

    public static String getString(Context context, String fieldKey) {
        return getString(context, fieldKey, DEFAULT_STRING);
    }

    /**
     * Reading a key that was stored under a different type makes SharedPreferences throw
     * ClassCastException; the same holds for the other typed getters.
     */
    public static String getString(Context context, String fieldKey, String defaultValue) {
        return getSharedPreferences(context).getString(fieldKey, defaultValue);
    }

    public static void putBoolean(Context context, String fieldKey, boolean value) {
        saveChanges(getEditor(context).putBoolean(fieldKey, value));
    }

    public static boolean getBoolean(Context context, String fieldKey) {
        return getBoolean(context, fieldKey, DEFAULT_BOOLEAN);
    }

    public static boolean getBoolean(Context context, String fieldKey, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(fieldKey, defaultValue);
    }

    public static void putInt(Context context, String fieldKey, int value) {
        saveChanges(getEditor(context).putInt(fieldKey, value));
    }

    public static int getInt(Context context, String fieldKey) {
        return getInt(context, fieldKey, DEFAULT_INT);
    }

    public static int getInt(Context context, String fieldKey, int defaultValue) {
        return getSharedPreferences(context).getInt(fieldKey, defaultValue);
    }

    public static void putFloat(Context context, String fieldKey, float value) {
        saveChanges(getEditor(context).putFloat(fieldKey, value));
    }

    public static float getFloat(Context context, String fieldKey) {
        return getFloat(context, fieldKey, DEFAULT_FLOAT);
    }

    public static float getFloat(Context context, String fieldKey, float defaultValue) {
        return getSharedPreferences(context).getFloat(fieldKey, defaultValue);
    }


    public static void putLong(Context context, String fieldKey, long value) {
        saveChanges(getEditor(context).putLong(fieldKey, value));
    }

    public static long getLong(Context context, String fieldKey) {
        return getLong(context, fieldKey, DEFAULT_LONG);
    }

    public static long getLong(Context context, String fieldKey, long defaultValue) {
        return getSharedPreferences(context).getLong(fieldKey, defaultValue);
    }


    /**
     * A null object serializes to null, and SharedPreferences treats putString with null as
     * removing the key.
     */
    public static void putSerializable(Context context, String fieldKey, Serializable serializable) {
        String serializableString = ObjectSerializerUtility.serializeObjectToString(serializable);
        saveChanges(getEditor(context).putString(fieldKey, serializableString));
    }

    /**
     * The default is serialized first and used as the fallback string, and the result is then
     * deserialized in every case. A missing key therefore gives a deserialized copy of the
     * default, not the same instance, and a null default gives null. Stored data that cannot be
     * decoded also gives null, not the default.
     */
    public static Serializable getSerializable(Context context, String fieldKey, Serializable defaultValue) {
        String storedValue = getString(context, fieldKey, ObjectSerializerUtility.serializeObjectToString(defaultValue));

        return (Serializable) ObjectSerializerUtility.deserializeStringToObject(storedValue);
    }

    public static Serializable getSerializable(Context context, String fieldKey, Serializable defaultValue, List<String> oldSerializableClassNameList, Class<?> newSerializableClass) {
        String storedValue = getString(context, fieldKey, ObjectSerializerUtility.serializeObjectToString(defaultValue));

        // The old class names are read as newSerializableClass only when both arguments are
        // non-null.
        return (Serializable) ObjectSerializerUtility.deserializeStringToObject(storedValue, oldSerializableClassNameList, newSerializableClass);
    }

    public static void addStringSet(Context context, String fieldKey, Set<String> value) {
        saveChanges(getEditor(context).putStringSet(fieldKey, value));
    }

    /**
     * Returns null when the key is missing. SharedPreferences requires that the returned set not
     * be modified, so copy it before changing it and storing it again with addStringSet.
     */
    public static Set<String> getStringSet(Context context, String fieldKey) {
        return getSharedPreferences(context).getStringSet(fieldKey, null);
    }
}

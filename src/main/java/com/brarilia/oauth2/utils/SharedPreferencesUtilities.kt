/*
 * Wraps the app's default SharedPreferences in typed put and get helpers keyed by string. Each
 * call looks up the default preferences for the given context again, so the object keeps no state
 * of its own. Writes go through an editor and finish with apply, which returns before the data
 * reaches disk. Reads fall back to a per-type default when the key is absent.
 */
package com.brarilia.oauth2.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object SharedPreferencesUtilities {
    /**
     * Defaults returned for absent keys. A long of 0 is what OAuthGeneralPrefs reads as no active
     * device call stored yet.
     */
    private const val DEFAULT_STRING = ""
    private const val DEFAULT_BOOLEAN = false
    private const val DEFAULT_INT = 0
    private const val DEFAULT_FLOAT = 0f
    private const val DEFAULT_LONG = 0L

    fun getSharedPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun getEditor(context: Context): SharedPreferences.Editor {
        return getSharedPreferences(context).edit()
    }

    /**
     * Clears All
     */
    fun clear(context: Context) {
        // Wipes every key in the default preferences file, not just one group, so the stored
        // partner id and ping timestamp go too.
        val editor = this
            .getEditor(context)
        editor.clear()
        editor.apply()
    }

    /**
     * Remove by key
     */
    fun remove(context: Context, key: String) {
        val editor = this
            .getEditor(context)
        editor.remove(key)
        editor.apply()
    }

    fun containsField(context: Context, fieldKey: String): Boolean {
        val prefs = this
            .getSharedPreferences(context)
        return prefs.contains(fieldKey)
    }

    fun putString(context: Context, key: String, value: String) {
        val editor = this.getEditor(context)
        editor.putString(key, value).apply()
    }

    /**
     * JvmOverloads also creates a Java overload without defValue, which uses DEFAULT_STRING.
     */
    @JvmOverloads
    fun getString(context: Context, key: String, defValue: String = DEFAULT_STRING): String {
        val prefs = this.getSharedPreferences(context)
        // The platform getString result is nullable, so a null is turned into the empty string
        // rather than into defValue.
        return prefs.getString(key, defValue) ?: DEFAULT_STRING
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        val editor = this.getEditor(context)
        editor.putBoolean(key, value).apply()
    }

    @JvmOverloads
    fun getBoolean(
        context: Context,
        key: String,
        defValue: Boolean = DEFAULT_BOOLEAN
    ): Boolean {
        val prefs = this.getSharedPreferences(context)
        return prefs.getBoolean(key, defValue)
    }

    fun putInt(context: Context, key: String, value: Int) {
        val editor = this.getEditor(context)
        editor.putInt(key, value).apply()
    }

    @JvmOverloads
    fun getInt(context: Context, key: String, defValue: Int = DEFAULT_INT): Int {
        val prefs = this.getSharedPreferences(context)
        return prefs.getInt(key, defValue)
    }

    fun putFloat(context: Context, key: String, value: Float) {
        val editor = this.getEditor(context)
        editor.putFloat(key, value).apply()
    }

    @JvmOverloads
    fun getFloat(
        context: Context,
        key: String,
        defValue: Float = DEFAULT_FLOAT
    ): Float {
        val prefs = this.getSharedPreferences(context)
        return prefs.getFloat(key, defValue)
    }

    fun putLong(context: Context, key: String, value: Long) {
        val editor = this.getEditor(context)
        // After apply, a read in the same process sees the new value at once, even before it is
        // written to disk.
        editor.putLong(key, value).apply()
    }

    @JvmOverloads
    fun getLong(context: Context, key: String, defValue: Long = DEFAULT_LONG): Long {
        val prefs = this.getSharedPreferences(context)
        return prefs.getLong(key, defValue)
    }
}

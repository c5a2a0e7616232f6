package com.torbefen.utils

import android.preference.PreferenceManager
import android.text.TextUtils
import com.torbefen.App

/**
 * Every method fetches the default shared preferences through App.applicationContext() on each
 * call, so all of them depend on that context being available.
 */
object SharedPrefsUtils {

    /**
     * Reads in a string shared preference from the default shared preferences file.
     *
     * @param key The key for the preference
     * @return The string value for the passed key
     */

    fun getStringPreference(key: String): String? {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        // Strings have no default parameter. The result is null when the key is absent.
        return prefs?.getString(key, null)
    }

    /**
     * Saves a string shared preference in the default shared preferences file.
     *
     * @param key The key for the preference
     * * @param value The value to set for the key
     * * @return True if the new value was successfully written to persistent storage,
     * * false if the key is empty or the shared preference can't be found.
     */

    fun setStringPreference(key: String, value: String): Boolean {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        // Only the string setter rejects an empty key; the other setters write under whatever key
        // they receive.
        if (prefs != null && !TextUtils.isEmpty(key)) {

            val editor = prefs.edit()
            editor.putString(key, value)

            // commit() writes synchronously and reports whether the write reached storage, so
            // calling it on the main thread blocks on disk I/O.
            return editor.commit()
        }

        // False here means nothing was written, either because the key was empty or because no
        // preferences object was available.
        return false
    }

    /**
     * Reads in a float shared preference from the default shared preferences file.
     *
     * @param key The key for the preference
     * *         (must correspond to a float value)
     * @param defaultValue The default value for the preference
     * @return The float value for the passed key
     */

    fun getFloatPreference(key: String, defaultValue: Float): Float {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        // The fallback covers only a null prefs object. A value stored under this key with another
        // type makes getFloat throw ClassCastException rather than return the default.
        return prefs?.getFloat(key, defaultValue)
            ?: defaultValue

    }

    /**
     * Saves a float shared preference in the default shared preferences file.
     *
     * @param key The key for the preference
     * * @param value The value to set for the key
     * * @return True if the new value was successfully written to persistent storage,
     * * false if the shared preference can't be found.
     */

    fun setFloatPreference(key: String, value: Float): Boolean {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        if (prefs != null) {

            val editor = prefs.edit()
            editor.putFloat(key, value)

            return editor.commit()
        }

        return false
    }

    /**
     * Reads in a long shared preference from the default shared preferences file.
     *
     * @param key The key for the preference
     * *         (must correspond to a long value)
     * @param defaultValue The default value for the preference
     * @return The long value for the passed key
     */

    fun getLongPreference(key: String, defaultValue: Long): Long {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        // The same typing rule applies: the key must hold a long, or getLong throws.
        return prefs?.getLong(key, defaultValue)
            ?: defaultValue

    }

    /**
     * Saves a long shared preference in the default shared preferences file.
     *
     * @param key The key for the preference
     * * @param value The value to set for the key
     * * @return True if the new value was successfully written to persistent storage,
     * * false if the shared preference can't be found.
     */

    fun setLongPreference(key: String, value: Long): Boolean {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        if (prefs != null) {

            val editor = prefs.edit()
            editor.putLong(key, value)

            return editor.commit()
        }

        return false
    }

    /**
     * Reads in an integer shared preference from the default shared preferences file.
     *
     * @param key The key for the preference
     * *         (must correspond to an integer value)
     * @param defaultValue The default value for the preference
     * @return The integer value for the passed key
     */

    fun getIntegerPreference(key: String, defaultValue: Int): Int {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        // The same typing rule applies: the key must hold an int, or getInt throws.
        return prefs?.getInt(key, defaultValue)
            ?: defaultValue

    }

    /**
     * Saves a integer shared preference in the default shared preferences file.
     *
     * @param key The key for the preference
     * * @param value The value to set for the key
     * * @return True if the new value was successfully written to persistent storage,
     * * false if the shared preference can't be found.
     */

    fun setIntegerPreference(key: String, value: Int): Boolean {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        if (prefs != null) {

            val editor = prefs.edit()
            editor.putInt(key, value)

            return editor.commit()
        }

        return false
    }

    /**
     * Reads in a boolean shared preference from the default shared preferences file.
     *
     * @param key The key for the preference
     * * (must correspond to a boolean value)
     * @param defaultValue The default value for the preference
     * @return The boolean value for the passed key
     */

    fun getBooleanPreference(key: String, defaultValue: Boolean): Boolean {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        // The same typing rule applies: the key must hold a boolean, or getBoolean throws.
        return prefs?.getBoolean(key, defaultValue)
            ?: defaultValue

    }

    /**
     * Saves a boolean shared preference in the default shared preferences file.
     *
     * @param key The key for the preference
     * * @param value The value to set for the key
     * * @return True if the new value was successfully written to persistent storage,
     * * false if the shared preference can't be found.
     */

    fun setBooleanPreference(key: String, value: Boolean): Boolean {

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext())

        if (prefs != null) {

            val editor = prefs.edit()
            editor.putBoolean(key, value)

            return editor.commit()
        }

        return false
    }

}

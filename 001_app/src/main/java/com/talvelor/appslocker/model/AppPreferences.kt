package com.talvelor.appslocker.model

import android.content.Context
import android.content.SharedPreferences
import app.util.AppUtils

/**
 * The older screens' and services' handle on the app's preferences (also called PreferenceStore
 * there). It reads and writes the one preferences file, [AppUtils.sharedPreferences] (set in
 * MyApp.onCreate), so values are shared with AppUtils.getPreference/putPreference.
 */
class AppPreferences private constructor() {
    /** Key of the locked packages, stored as "pkg1;pkg2;" (each also kept as its own boolean key). */
    @JvmField
    val listKey = "application_list"

    private val prefs: SharedPreferences
        get() = AppUtils.sharedPreferences

    fun contains(key: String): Boolean = prefs.contains(key)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun setBoolean(key: String, value: Boolean) = putBoolean(key, value)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun setString(key: String, value: String?) = putString(key, value)

    fun setInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun setLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    /** Adds packageName to the locked list (once) and marks it locked. */
    fun addToList(packageName: String) {
        val list = prefs.getString(listKey, "")!!
        if (list.split(";").contains(packageName)) {
            return
        }
        val base = if (list.isEmpty() || list.endsWith(";")) list else "$list;"
        prefs.edit().putString(listKey, "$base$packageName;").putBoolean(packageName, true).apply()
    }

    /** Adds every non-empty entry of an older list to the locked list. */
    fun importList(entries: Array<String>) {
        for (entry in entries) {
            if (entry.isNotEmpty()) {
                addToList(entry)
            }
        }
    }

    companion object {
        private var instance: AppPreferences? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppPreferences {
            return instance ?: AppPreferences().also { instance = it }
        }

        /** Drops the shared handle; the next getInstance makes a new one. */
        @JvmStatic
        @Synchronized
        fun release() {
            instance = null
        }
    }
}

/*
 * Stores and reads settings in one private SharedPreferences file named after the app's package,
 * through one lazily created shared helper. Construction reads the Application instance, so it
 * works only after MantraApp.onCreate has run. Each write takes a fresh editor and commits
 * synchronously.
 */
package com.rentenia.preference

import android.content.Context
import android.content.SharedPreferences

import ksbm.com.mantra.MantraApp

class SharedPrefHelper {
    private val SHARED_PREFS_NAME = MantraApp.getAppInstance()!!.packageName
    private var sharedPreferences: SharedPreferences? = null

    companion object {
        private var helperInstance: SharedPrefHelper? = null

        fun getInstance(): SharedPrefHelper {
            if (helperInstance == null) helperInstance = SharedPrefHelper()
            return helperInstance!!
        }
    }

    init {
        helperInstance = this
        sharedPreferences = MantraApp.getAppInstance()!!.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun delete(key: String) {
        if (sharedPreferences!!.contains(key))
            editor.remove(key).commit()
    }

    /**
     * Accepts only Boolean, Int, Float, Long, String and Enum, which is stored by its toString;
     * null writes nothing and leaves any existing value in place.
     */
    fun save(key: String, value: Any?) {
        // The editor getter returns a new Editor on each access, so it is held here so the put and
        // the commit act on the same one.
        val editor = editor
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
            is Enum<*> -> editor.putString(key, value.toString())
            null -> {}
            else -> throw RuntimeException("Attempting to save non-supported preference")
        }
        editor.commit()
    }

    operator fun <T> get(key: String, defValue: T): T {
        val returnValue = sharedPreferences!!.all[key]
        // A missing key gives null, which falls back to defValue.
        return returnValue as T ?: defValue
    }

    private val editor: SharedPreferences.Editor
        get() = sharedPreferences!!.edit()

    fun has(key: String): Boolean {
        return sharedPreferences!!.contains(key)
    }

    fun clearAllData() {
        editor.clear().commit()
    }
}

package com.ixverix.stocktapandroid.core.security

import android.app.Application
import android.content.Context

/** Small string store in the app's private preferences. */
class SecureStore(application: Application) {
    private val prefs = application.getSharedPreferences("stocktap.secure", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}

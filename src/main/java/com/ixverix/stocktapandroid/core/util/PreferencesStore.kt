/*
 * Stores AppPreferences in a private SharedPreferences file, one key per property. load supplies
 * defaults for absent keys: biometric confirmation and all notification toggles on, onboarding and
 * value hiding off. It passes the stored appearance string, or null, to AppearanceMode.from. save
 * writes every field in one edit and applies it asynchronously.
 */
package com.ixverix.stocktapandroid.core.util

import android.content.Context
import android.content.SharedPreferences

/** Local preferences persistence: a small key-value store keyed under `stocktap.preferences`. */
class PreferencesStore(context: Context) {

  private val prefs: SharedPreferences = context.getSharedPreferences("stocktap.preferences", Context.MODE_PRIVATE)

  fun load(): AppPreferences = AppPreferences(
    appearance = AppearanceMode.from(prefs.getString("appearance", null)),
    biometricConfirmationEnabled = prefs.getBoolean("biometricConfirmationEnabled", true),
    notifyOnReceive = prefs.getBoolean("notifyOnReceive", true),
    notifyOnConfirmation = prefs.getBoolean("notifyOnConfirmation", true),
    notifyOnRequests = prefs.getBoolean("notifyOnRequests", true),
    hasCompletedOnboarding = prefs.getBoolean("hasCompletedOnboarding", false),
    hidePortfolioValue = prefs.getBoolean("hidePortfolioValue", false),
  )

  fun save(preferences: AppPreferences) {
    // Appearance is saved by enum constant name, so renaming a constant changes what load later
    // reads back.
    prefs.edit()
      .putString("appearance", preferences.appearance.name)
      .putBoolean("biometricConfirmationEnabled", preferences.biometricConfirmationEnabled)
      .putBoolean("notifyOnReceive", preferences.notifyOnReceive)
      .putBoolean("notifyOnConfirmation", preferences.notifyOnConfirmation)
      .putBoolean("notifyOnRequests", preferences.notifyOnRequests)
      .putBoolean("hasCompletedOnboarding", preferences.hasCompletedOnboarding)
      .putBoolean("hidePortfolioValue", preferences.hidePortfolioValue)
      .apply()
  }
}

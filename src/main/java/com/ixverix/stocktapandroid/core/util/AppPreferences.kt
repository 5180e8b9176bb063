package com.ixverix.stocktapandroid.core.util

/** User-facing app settings with their defaults. */
data class AppPreferences(
    val appearance: AppearanceMode = AppearanceMode.SYSTEM,
    val biometricConfirmationEnabled: Boolean = true,
    val notifyOnReceive: Boolean = true,
    val notifyOnConfirmation: Boolean = true,
    val notifyOnRequests: Boolean = true,
    val hasCompletedOnboarding: Boolean = false,
    val hidePortfolioValue: Boolean = false,
)

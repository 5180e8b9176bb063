/*
 * Lists the three phases the app moves through, starting with loading.
 */
package com.ixverix.stocktapandroid.state

enum class AppPhase { LOADING, ONBOARDING, READY }

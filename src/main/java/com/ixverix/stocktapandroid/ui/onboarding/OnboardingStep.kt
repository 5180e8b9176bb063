/*
 * The three onboarding stages, declared in the order welcome, username, secure.
 */
package com.ixverix.stocktapandroid.ui.onboarding

enum class OnboardingStep { WELCOME, USERNAME, SECURE }

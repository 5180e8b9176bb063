/*
 * States of an availability check: not started, in progress, or one of three results.
 */
package com.ixverix.stocktapandroid.ui.onboarding

enum class AvailabilityState { IDLE, CHECKING, AVAILABLE, TAKEN, INVALID }

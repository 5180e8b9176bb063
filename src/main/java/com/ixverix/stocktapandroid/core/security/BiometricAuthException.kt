/*
 * Sealed failure types for device authentication: cancellation, unavailability, or another failure
 * carrying its own message.
 */
package com.ixverix.stocktapandroid.core.security

/** Why a device authentication failed. */
sealed class BiometricAuthException(message: String) : Exception(message) {
    class Cancelled : BiometricAuthException("Authentication was cancelled.")
    class Unavailable : BiometricAuthException("Device authentication isn't available.")
    class Failed(detail: String) : BiometricAuthException(detail)
}

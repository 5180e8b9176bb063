package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

/**
 * Request body carrying a signed payload together with its signature
 * and the data needed to verify it.
 */
@Serializable
data class AuthorizationBody(
    /** The content that was signed */
    val payload: String,
    /** Signature over the payload */
    val signature: String,
    /** Fingerprint of the device key used for signing */
    val deviceKeyFingerprint: String,
    /** Time of signing */
    val signedAt: String,
    /** Whether the user passed biometric verification */
    val biometricVerified: Boolean,
    /** Digest of the payload */
    val payloadDigest: String
)

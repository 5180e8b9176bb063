/*
 * Serializable body with a device fingerprint, public key and hardware-backed flag.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable data class RegisterDeviceBody(
    val fingerprint: String,
    val publicKey: String,
    val hardwareBacked: Boolean,
    val deviceName: String? = null,
)

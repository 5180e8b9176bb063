package com.ixverix.stocktapandroid.model

import java.time.Instant

/** A registered device. */
data class RegisteredDevice(
    val id: String,
    val fingerprint: String,
    val hardwareBacked: Boolean,
    val deviceName: String?,
    val createdAt: Instant,
    val lastUsedAt: Instant?,
)

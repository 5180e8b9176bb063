/*
 * Carries a session's optional value and its expiry as serializable text.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding requires expiresAt, while a missing value defaults to null.
 */
@Serializable
data class SessionDto(
    val value: String? = null,
    val expiresAt: String,
)

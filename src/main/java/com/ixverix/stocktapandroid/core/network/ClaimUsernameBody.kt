/*
 * Serializable payload pairing a required username with an optional display name.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ClaimUsernameBody(
    val username: String,
    val displayName: String? = null,
)

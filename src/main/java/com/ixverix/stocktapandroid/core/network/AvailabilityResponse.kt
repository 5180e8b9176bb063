package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

// Whether the given username is available
@Serializable
data class AvailabilityResponse(
    val username: String,
    val available: Boolean
)

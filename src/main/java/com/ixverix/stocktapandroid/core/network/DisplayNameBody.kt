package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable data class DisplayNameBody(val displayName: String)

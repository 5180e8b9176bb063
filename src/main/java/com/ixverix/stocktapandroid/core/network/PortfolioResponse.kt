/*
 * Serializable wrapper for a portfolio payload made of HoldingDto entries.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PortfolioResponse(
    val holdings: List<HoldingDto>,
)

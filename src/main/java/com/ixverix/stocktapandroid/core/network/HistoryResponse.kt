/*
 * Serializable price history for one symbol and range, holding its list of point DTOs.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(
    val symbol: String,
    val range: String,
    val points: List<PricePointDto>,
)

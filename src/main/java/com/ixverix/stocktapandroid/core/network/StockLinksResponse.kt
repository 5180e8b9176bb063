/*
 * Serializable wrapper whose single links field holds a list of StockLinkDto entries.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable
data class StockLinksResponse(val links: List<StockLinkDto>)

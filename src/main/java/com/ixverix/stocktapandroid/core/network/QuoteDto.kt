/*
 * Decodes a quote whose prices and timestamp arrive as strings, all required, and model() parses
 * them into a Quote.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.Quote
import kotlinx.serialization.Serializable

@Serializable
data class QuoteDto(
    val ticker: String,
    val price: String,
    val previousClose: String,
    val asOf: String,
) {
    /**
     * Ticker passes through unparsed.
     */
    fun model() = Quote(
        ticker = ticker,
        price = decimal(price, "price"),
        previousClose = decimal(previousClose, "previousClose"),
        asOf = instant(asOf, "asOf"),
    )
}

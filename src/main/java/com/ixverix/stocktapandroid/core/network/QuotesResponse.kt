/*
 * Serializable body holding a quotes object that maps string keys to QuoteDto values.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable data class QuotesResponse(val quotes: Map<String, QuoteDto>)

/*
 * Turns a stock link received as serialized data, with amounts and timestamps held as strings,
 * into the app's StockLink model.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockLinkStatus
import kotlinx.serialization.Serializable

/**
 * Only message, claimedBy and claimedAt may be missing from the payload, defaulting to null.
 */
@Serializable
data class StockLinkDto(
    val id: String,
    val code: String,
    val creator: UserPreviewDto,
    val asset: AssetDto,
    val shares: String,
    val usdValueAtCreation: String,
    val message: String? = null,
    val status: String,
    val claimedBy: UserPreviewDto? = null,
    val claimedAt: String? = null,
    val createdAt: String,
    val expiresAt: String,
) {
    /**
     * Amounts and required timestamps are parsed by helpers that also get the field name, while a
     * null claimedBy or claimedAt stays null.
     */
    fun model(): StockLink = StockLink(
        id = id,
        code = code,
        creator = creator.model(),
        asset = asset.model(),
        shares = decimal(shares, "shares"),
        usdValueAtCreation = decimal(usdValueAtCreation, "usdValueAtCreation"),
        message = message,
        createdAt = instant(createdAt, "createdAt"),
        expiresAt = instant(expiresAt, "expiresAt"),
        status = StockLinkStatus.from(status),
        claimedBy = claimedBy?.model(),
        claimedAt = optionalInstant(claimedAt),
    )
}

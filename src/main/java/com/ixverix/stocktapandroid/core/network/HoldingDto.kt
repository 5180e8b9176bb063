/*
 * Wire form of a holding with numbers sent as strings; model() maps the asset and turns quantity
 * and average cost into decimals for a Holding.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.Holding
import kotlinx.serialization.Serializable

@Serializable
data class HoldingDto(
    val asset: AssetDto,
    val quantity: String,
    val averageCost: String? = null,
) {
    fun model(): Holding = Holding(
        asset.model(),
        decimal(quantity, "quantity"),
        optionalDecimal(averageCost),
    )
}

/*
 * Keeps a price point's date and price as raw strings until model() turns them into a PricePoint.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.PricePoint
import kotlinx.serialization.Serializable

@Serializable
data class PricePointDto(
    val date: String,
    val price: String,
) {
    /**
     * Each helper also receives the name of the field it converts.
     */
    fun model() = PricePoint(instant(date, "date"), decimal(price, "price"))
}

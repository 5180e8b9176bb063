package com.ixverix.stocktapandroid.model

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A held position: the asset, the share count (a fraction, since shares can be
 * fractional), and the average cost, if known.
 */
data class Holding(
    val asset: Asset,
    val quantity: BigDecimal,
    val averageCost: BigDecimal?,
) {
    /** Current market value of this position at [price]. */
    fun marketValue(price: BigDecimal): BigDecimal =
        quantity.multiply(price).setScale(2, RoundingMode.HALF_EVEN)

    /** Value of today's move on this position. */
    fun dayChange(quote: Quote): BigDecimal =
        quantity.multiply(quote.change).setScale(2, RoundingMode.HALF_EVEN)
}

package com.ixverix.stocktapandroid.model

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant

/**
 * A single snapshot quote: the current [price], the prior close and the time
 * it was taken. Value fields are [BigDecimal].
 */
data class Quote(
    val ticker: String,
    val price: BigDecimal,
    val previousClose: BigDecimal,
    val asOf: Instant,
) {
    /** Absolute price change from the prior close. */
    val change: BigDecimal get() = price - previousClose

    /**
     * Change as a fraction (0.012 = +1.2%), zero when there is no prior close.
     */
    val changeFraction: BigDecimal
        get() = if (previousClose.signum() == 0) BigDecimal.ZERO else change.divide(previousClose, 5, RoundingMode.HALF_EVEN)

    /** True when the price is at or above the prior close. */
    val isPositive: Boolean get() = change.signum() >= 0
}

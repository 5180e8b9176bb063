package com.ixverix.stocktapandroid.model

import java.math.BigDecimal

/** Hard min/max in USD: min $1.00, max $10,000. */
object TransferLimits {
    /**
     * Both bounds are whole dollars; comparisons should use compareTo, since BigDecimal equals
     * also checks scale.
     */
    val minimumUsd: BigDecimal = BigDecimal.ONE
    val maximumUsd: BigDecimal = BigDecimal(10_000)
}

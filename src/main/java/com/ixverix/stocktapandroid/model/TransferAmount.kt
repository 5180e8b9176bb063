package com.ixverix.stocktapandroid.model

import java.math.BigDecimal
import java.math.RoundingMode

/** Amount given in shares or USD, convertible to either at a given price. */
data class TransferAmount(val mode: AmountMode, val value: BigDecimal) {
    fun shares(price: BigDecimal): BigDecimal = when (mode) {
        AmountMode.SHARES -> value
        // A zero or negative price yields zero shares instead of a division error; six decimal
        // places, e.g. 10 USD at 3 gives 3.333333.
        AmountMode.USD -> if (price.signum() <= 0) BigDecimal.ZERO
            else value.divide(price, 6, RoundingMode.HALF_EVEN)
    }

    fun usd(price: BigDecimal): BigDecimal = when (mode) {
        // Rounded to cents, e.g. 1.5 shares at 10.005 gives 15.01.
        AmountMode.SHARES -> value.multiply(price).setScale(2, RoundingMode.HALF_EVEN)
        AmountMode.USD -> value
    }
}

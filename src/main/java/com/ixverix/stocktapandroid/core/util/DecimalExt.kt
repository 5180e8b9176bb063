package com.ixverix.stocktapandroid.core.util

import java.math.BigDecimal
import java.math.RoundingMode

/** Rounds with banker's rounding. */
fun BigDecimal.roundedTo(scale: Int): BigDecimal =
    setScale(scale, RoundingMode.HALF_EVEN)

/** Plain decimal string (never scientific notation). */
fun BigDecimal.plain(): String =
    if (signum() == 0) "0" else stripTrailingZeros().toPlainString()

/**
 * Zero is not positive, so a zero amount fails this check.
 */
fun BigDecimal.isPositive(): Boolean = signum() > 0

/** Parses trimmed decimal text; null when blank or not a number. */
fun parseDecimal(text: String?): BigDecimal? {
    if (text.isNullOrBlank()) return null
    return try {
        // Trimming lets padded input parse, e.g. " 1.50 " gives 1.50; the constructor accepts
        // exponent forms like "1e3".
        BigDecimal(text.trim())
    } catch (e: NumberFormatException) {
        null
    }
}

fun bd(value: String): BigDecimal = BigDecimal(value)
/**
 * Widening to Long first builds the value exactly with scale 0.
 */
fun bd(value: Int): BigDecimal = BigDecimal.valueOf(value.toLong())

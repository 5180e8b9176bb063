/*
 * Formats BigDecimal amounts as US-style text, with comma grouping and a period decimal whatever
 * the device locale, and rounds half-even. usd formats the absolute value and puts any minus
 * before the dollar sign, and the compact, signed and share variants build on it.
 */
package com.ixverix.stocktapandroid.core.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Exact, locale-stable money / share formatting.
 * Formatting for display only — all arithmetic happens in [java.math.BigDecimal].
 */
object MoneyFormatter {

  private val symbols = DecimalFormatSymbols(Locale.US)

  private fun currencyFormat(fractionDigits: Int): DecimalFormat {
    // With 2 digits the pattern is "#,##0.00", so 1234.5 becomes "1,234.50".
    val pattern = if (fractionDigits == 0) "#,##0" else "#,##0." + "0".repeat(fractionDigits)
    return DecimalFormat(pattern, symbols).apply { roundingMode = RoundingMode.HALF_EVEN }
  }

  fun usd(value: BigDecimal, fractionDigits: Int = 2): String {
    val formatted = currencyFormat(fractionDigits).format(value.abs())
    val sign = if (value.signum() < 0) "-" else ""
    // For example, -5 gives "-$5.00".
    return "$sign\$$formatted"
  }

  /** Rounds to cents; shows whole dollars when the rounded amount has no cents. */
  fun usdCompact(value: BigDecimal): String {
    val rounded = value.roundedTo(2)
    val whole = rounded.setScale(0, RoundingMode.HALF_EVEN)
    // compareTo ignores scale, so 12.001 rounds to 12.00, equals 12 and prints "$12", while 12.5
    // prints "$12.50".
    return if (rounded.compareTo(whole) == 0) usd(rounded, fractionDigits = 0) else usd(rounded, fractionDigits = 2)
  }

  fun signedUsd(value: BigDecimal): String {
    val body = usd(value.abs())
    // Zero takes the "+" branch, giving "+$0.00".
    return if (value.signum() < 0) "-$body" else "+$body"
  }

  fun shares(value: BigDecimal, maxFractionDigits: Int = 4): String {
    // '#' drops trailing zeros, so 1.5000 prints as "1.5" and 3 prints as "3".
    val pattern = if (maxFractionDigits == 0) "#,##0" else "#,##0." + "#".repeat(maxFractionDigits)
    val fmt = DecimalFormat(pattern, symbols).apply { roundingMode = RoundingMode.HALF_EVEN }
    return fmt.format(value)
  }

  fun sharesShort(value: BigDecimal): String = "${shares(value, maxFractionDigits = 2)} sh"

  /** [fraction] is a proportional fraction (e.g. 0.0139 => "+1.4%"). */
  fun percent(fraction: BigDecimal, signed: Boolean = true, fractionDigits: Int = 1): String {
    // 0.0139 times 100 is 1.39, which rounds to 1.4 at one digit. Zero gets "+".
    val scaled = fraction.abs().multiply(BigDecimal(100))
        .setScale(fractionDigits, RoundingMode.HALF_EVEN)
    val body = "${scaled.toPlainString()}%"
    if (!signed) return body
    return if (fraction.signum() < 0) "-$body" else "+$body"
  }
}

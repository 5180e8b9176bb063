/*
 * Holds a keypad amount as typed text in USD or share mode, and every edit returns a new copy.
 * apply routes each key, while appendDigit limits integer digits to MAX_INTEGER_DIGITS and
 * fraction digits to the mode's maxFractionDigits. switchMode converts between modes through the
 * price, and transferAmount exists only for positive values.
 */
package com.ixverix.stocktapandroid.model

import com.ixverix.stocktapandroid.core.util.parseDecimal
import com.ixverix.stocktapandroid.core.util.plain
import com.ixverix.stocktapandroid.core.util.roundedTo
import java.math.BigDecimal

data class AmountEntry(
    val mode: AmountMode = AmountMode.USD,
    val text: String = "",
) {
    val decimalValue: BigDecimal?
        get() {
            // An empty text or a lone dot yields null instead of being passed to parseDecimal.
            if (text.isEmpty() || text == ".") return null
            return parseDecimal(text)
        }

    /**
     * Null counts as zero, so "", "." and "0.00" are all empty.
     */
    val isEmpty: Boolean
        get() = (decimalValue ?: BigDecimal.ZERO).signum() == 0

    val displayText: String
        get() {
            if (text.isEmpty()) return "0"
            // A leading dot gets a zero, so ".5" displays as "0.5".
            if (text.startsWith(".")) return "0$text"
            return text
        }

    val transferAmount: TransferAmount?
        get() = decimalValue?.let { if (it.signum() > 0) TransferAmount(mode, it) else null }

    fun apply(key: KeypadKey): AmountEntry = when (key) {
        is KeypadKey.Digit -> appendDigit(key.value)
        KeypadKey.DecimalPoint -> {
            // A second dot is ignored. A dot on empty text gives "0.".
            if (text.contains('.')) this else
                copy(text = if (text.isEmpty()) "0." else "$text.")
        }
        KeypadKey.Delete -> {
            if (text.isEmpty()) this else {
                val next = text.dropLast(1)
                // Deleting back to a lone "0" clears the text, so "0." minus its dot becomes "".
                copy(text = if (next == "0") "" else next)
            }
        }
    }

    fun set(value: BigDecimal): AmountEntry {
        val rounded = value.roundedTo(mode.maxFractionDigits)
        // The value is rounded to the mode's precision, and zero is stored as empty text.
        return copy(text = rounded.plain().let { if (it == "0") "" else it })
    }

    fun clear(): AmountEntry = copy(text = "")

    fun switchMode(newMode: AmountMode, price: BigDecimal): AmountEntry {
        if (newMode == mode) return this
        val amount = transferAmount
        // With no positive amount or no positive price, the entry restarts empty in the new mode.
        if (amount == null || price.signum() <= 0) return AmountEntry(newMode, "")
        val converted = if (newMode == AmountMode.USD) amount.usd(price) else amount.shares(price)
        val rounded = converted.roundedTo(newMode.maxFractionDigits)
        return AmountEntry(newMode, rounded.plain().let { if (it == "0") "" else it })
    }

    private fun appendDigit(digit: Int): AmountEntry {
        if (digit !in 0..9) return this
        val dotIndex = text.indexOf('.')
        if (dotIndex >= 0) {
            // For "12.34" in USD, dotIndex is 2 and fractionDigits is 5 - 2 - 1 = 2, which reaches
            // the limit, so the digit is refused.
            val fractionDigits = text.length - dotIndex - 1
            if (fractionDigits >= mode.maxFractionDigits) return this
        } else if (text.length >= MAX_INTEGER_DIGITS) {
            return this
        }
        // A lone "0" is replaced, so pressing 5 gives "5" rather than "05".
        val base = if (text == "0") "" else text
        return copy(text = "$base$digit")
    }

    companion object {
        const val MAX_INTEGER_DIGITS = 7
    }
}

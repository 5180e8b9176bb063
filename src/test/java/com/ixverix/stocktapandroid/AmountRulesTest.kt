/*
 * Unit tests for the amount rules, run without a device: keypad editing of an AmountEntry,
 * rounding when a value is set or the mode is switched, and how SendUiState judges limits. The
 * keys helper turns a typed string into keypad presses. The state builder pairs a fixed AAPL price
 * of 190 with a holding and an entry, so every expected message can be worked out by hand.
 */
package com.ixverix.stocktapandroid

import com.ixverix.stocktapandroid.model.AmountEntry
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.AmountMode.SHARES
import com.ixverix.stocktapandroid.model.AmountMode.USD
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.AssetKind
import com.ixverix.stocktapandroid.model.Holding
import com.ixverix.stocktapandroid.model.KeypadKey
import com.ixverix.stocktapandroid.model.Quote
import com.ixverix.stocktapandroid.model.TransferAmount
import com.ixverix.stocktapandroid.ui.send.SendUiState
import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AmountRulesTest {
    /**
     * Each character becomes one key: '.' is the decimal point, '<' is delete, and any other
     * character becomes Digit(c - '0'). The keys are applied in order to an empty entry in that
     * mode, so "12<" types 1, then 2, then deletes.
     */
    private fun keys(mode: AmountMode, typed: String) = typed.fold(AmountEntry(mode)) { e, c ->
        e.apply(when (c) { '.' -> KeypadKey.DecimalPoint; '<' -> KeypadKey.Delete; else -> KeypadKey.Digit(c - '0') })
    }

    @Test fun keypadEntryKeepsOneDotModeDecimalsAndSevenWholeDigits() {
        // A lone dot gets a leading zero.
        assertEquals("0.", keys(USD, ".").text)
        // The second dot is ignored.
        assertEquals("0.5", keys(USD, "0.5.").text)
        // A leading zero is replaced by the next digit, not kept.
        assertEquals("5", keys(USD, "05").text)
        // USD keeps two decimals and SHARES keeps four, so any further digits are dropped.
        assertEquals("1.23", keys(USD, "1.234").text)
        assertEquals("1.2345", keys(SHARES, "1.23456").text)
        // The eighth whole digit is dropped, because whole digits stop at seven.
        assertEquals("1234567", keys(USD, "12345678").text)
        // Deleting the dot of "0." also removes the zero that came with it.
        assertEquals("", keys(USD, "0.<").text)
        assertEquals("1", keys(USD, "12<").text)
        // An empty entry has empty text but displays "0".
        assertEquals("0", keys(USD, "").displayText)
        // A digit outside 0–9 leaves the entry unchanged.
        assertEquals("3", AmountEntry(USD, "3").apply(KeypadKey.Digit(12)).text)
        // The entry "0." has no transfer amount, while "2.5" in shares carries both its mode and
        // its value.
        assertNull(keys(USD, "0.").transferAmount)
        assertEquals(TransferAmount(SHARES, BigDecimal("2.5")), keys(SHARES, "2.5").transferAmount)
    }

    @Test fun presetsMaxAndModeSwitchRoundToTheModeDecimals() {
        val price = BigDecimal("190")
        // 10.005 becomes "10". The tie rounds to the even 10.00, and trailing zeros are not kept
        // in the text.
        assertEquals("10", AmountEntry(USD).set(BigDecimal("10.005")).text)
        assertEquals("1.2346", AmountEntry(SHARES).set(BigDecimal("1.23456")).text)
        // Setting zero clears the entry instead of writing "0".
        assertEquals("", AmountEntry(USD, "5").set(BigDecimal.ZERO).text)
        // 10 shares × 179.615 = 1796.15, which already fits two decimals.
        assertEquals("1796.15", AmountEntry(USD).set(holding(10).marketValue(BigDecimal("179.615"))).text)
        // 300 / 190 = 1.578947…, rounded to four share decimals.
        assertEquals(AmountEntry(SHARES, "1.5789"), AmountEntry(USD, "300").switchMode(SHARES, price))
        assertEquals(AmountEntry(USD, "380"), AmountEntry(SHARES, "2").switchMode(USD, price))
        // With a zero price the converted entry is empty, and no division by zero happens.
        assertEquals(AmountEntry(SHARES, ""), AmountEntry(USD, "300").switchMode(SHARES, BigDecimal.ZERO))
    }

    /**
     * Share amounts are converted to dollars at 190 before the $1 and $10,000 limits apply. Only
     * sends are checked against the holding.
     */
    @Test fun amountProblemJudgesLimitsInDollarsAndTheHolding() {
        fun problem(mode: AmountMode, text: String, held: Int = 100, request: Boolean = false) =
            state(mode, text, held, request).amountProblem
        assertEquals("Sends start at $1.", problem(USD, "0.99"))
        assertNull(problem(USD, "1"))
        assertNull(problem(USD, "10000"))
        assertEquals("Sends are limited to $10,000 per transfer.", problem(USD, "10000.01"))
        // 53 × 190 = 10,070, which is over the dollar cap even though 100 shares are held.
        assertEquals("Sends are limited to $10,000 per transfer.", problem(SHARES, "53"))
        // 10.0001 exceeds the 10 held. The message prices the holding at 10 × 190 = $1,900.00.
        assertEquals("You have 10 AAPL — that's about $1,900.00.", problem(SHARES, "10.0001", held = 10))
        assertNull(problem(SHARES, "10", held = 10))
        // A request may ask for more than the asker holds.
        assertNull(problem(SHARES, "11", held = 10, request = true))
        assertTrue(state(USD, "5", 10, false).canContinueFromAmount)
        // Without a quote the user cannot continue, even with a valid entry.
        assertFalse(state(USD, "5", 10, false).copy(quote = null).canContinueFromAmount)
        assertFalse(state(USD, "", 10, false).canContinueFromAmount)
    }

    private val aapl = Asset("AAPL", "Apple Inc.", AssetKind.STOCK, "#000000", null, "")

    private fun holding(shares: Int) = Holding(aapl, BigDecimal(shares), null)

    /**
     * Both prices in the quote are 190, so whichever one the state uses, dollar values are shares
     * × 190.
     */
    private fun state(mode: AmountMode, text: String, held: Int, request: Boolean) = SendUiState(
        isRequest = request, asset = aapl, holding = holding(held),
        quote = Quote("AAPL", BigDecimal("190"), BigDecimal("190"), Instant.EPOCH), entry = AmountEntry(mode, text),
    )
}

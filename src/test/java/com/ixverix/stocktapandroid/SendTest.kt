/*
 * Covers sending AAPL by handle and by a pasted profile link, checking holdings on the backend
 * afterwards. startSend onboards a new sender, turns biometrics on and opens the amount step; keys
 * and exact press keypad keys by their label. The first test walks the amount checks, then cancels
 * and retries the biometric prompt; the second checks that a $5 send still prompts when the
 * confirm setting is on.
 */
package com.ixverix.stocktapandroid

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BiometricStub

@RunWith(RobolectricTestRunner::class)
class SendTest {
    @get:Rule val rule = phoneRule()
    private val phone by lazy { Phone(rule) }

    @Test fun sendByUsernameChecksAmountSignsWithPromptAndMovesHoldings() {
        val rita = backendUser("rita", "Rita Ray")
        BiometricStub.enable(available = false) // at onboarding, so the confirm-every-send setting stays off
        startSend()
        keys(".5")
        phone.waitFor("Sends start at $1.")
        assertTrue(phone.screen().contains("[Continue] (off)"))
        // Back to 300 in dollars, then Shares and Max give the 10 shares held, and typing 0 makes
        // 100, over the per-transfer limit.
        keys("<<<300")
        phone.tap("Shares")
        phone.tap("Max")
        phone.until("Max fills in the 10 shares held") { rule.onAllNodes(hasText("10")).fetchSemanticsNodes().isNotEmpty() }
        keys("0")
        phone.waitFor("Sends are limited to $10,000 per transfer.")
        // Two deletes leave 1, and typing 1 makes 11, more than the 10 held.
        keys("<<1")
        phone.waitFor("You have 10 AAPL")
        // Two deletes clear 11, then 2 is typed, so 2 shares are sent.
        keys("<<2")
        phone.tap("Continue")
        phone.tap("Send to @username")
        phone.type(rita)
        phone.tap("Rita Ray")
        phone.waitFor("You'll confirm with")
        val prompts = BiometricStub.prompts
        // A cancelled prompt must count once, bring Confirm back, and send nothing.
        BiometricStub.answer = BiometricStub.Answer.CANCEL
        phone.tap("Confirm and send")
        phone.until("the prompt is cancelled") { BiometricStub.prompts == prompts + 1 }
        phone.until("confirm can be tapped again") { "[Confirm and send]" in phone.screen().lines() }
        assertFalse(phone.has("cancelled") || phone.has("is on its way"))
        assertEquals(BigDecimal(10), shares(rita, "AAPL"))
        BiometricStub.answer = BiometricStub.Answer.SUCCESS
        phone.tap("Confirm and send")
        phone.waitFor("is on its way to @$rita")
        // Two prompts in all: the cancelled one and the one that sent.
        assertEquals(prompts + 2, BiometricStub.prompts)
        // Rita's 10 grows to 12 and the sender's 10 falls to 8, moved by the 2 shares.
        assertEquals(BigDecimal(12), shares(rita, "AAPL"))
        assertEquals(BigDecimal(8), shares(sender, "AAPL"))
    }

    @Test fun sendByScanningAPastedProfileLink() {
        val rita = backendUser("rita", "Rita Ray")
        startSend()
        exact("$5")
        phone.tap("Continue")
        phone.tap("Scan a code")
        phone.waitFor("No camera available on this device.")
        phone.type("https://links.example/u/$rita")
        phone.tap("Use")
        phone.waitFor("@$rita")
        val prompts = BiometricStub.prompts
        phone.tap("Confirm and send")
        phone.waitFor("is on its way to @$rita")
        assertEquals(prompts + 1, BiometricStub.prompts) // under $250, but the setting is on
        // compareTo gives 1 when Rita now holds more than 10.
        assertEquals(1, shares(rita, "AAPL").compareTo(BigDecimal(10)))
    }

    /**
     * Set by startSend so the checks can read the sender's holding.
     */
    private var sender = ""

    /** Onboards a sender (the confirm-every-send setting follows the biometrics on offer then) and opens Send. */
    private fun startSend() {
        sender = StandIns.newUser("sam")
        phone.onboard(sender)
        BiometricStub.enable()
        exact("@")
        phone.tap("Apple Inc.")
        phone.waitFor("per share")
    }

    /** Taps the thing labelled exactly [text] (the last one: keypad keys come after the preset chips). */
    private fun exact(text: String) {
        val node = hasText(text) and hasClickAction()
        phone.until("\"$text\" shows") { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(node).onLast().performClick()
    }

    /** Taps keypad keys; '<' is delete. */
    private fun keys(text: String) = text.forEach {
        if (it == '<') rule.onAllNodes(hasContentDescription("Delete")).onFirst().performClick() else exact("$it")
    }

}

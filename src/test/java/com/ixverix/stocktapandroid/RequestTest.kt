/*
 * Follows one stock request from creation to payment: the requester creates a request for one
 * NVIDIA share and sees the own-request notice on its link, a second user pays it once with a
 * biometric prompt, a second visit finds it already paid, and the requester's holding then shows
 * the received share.
 */
package com.ixverix.stocktapandroid

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BiometricStub

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    @get:Rule val rule = phoneRule()

    @Test fun requestIsPaidByAnotherUserOnceAndTheRequesterReceivesTheShares() {
        val phone = Phone(rule)
        // Waits for an enabled, clickable match, then clicks the first; scrolling is tried inside
        // runCatching because performScrollTo throws when the node has no scrollable parent.
        fun click(m: SemanticsMatcher) {
            val node = m and isEnabled() and hasClickAction()
            phone.until("$m can be tapped") { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(node).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        }
        fun signOut() { click(hasText("Profile")); phone.tap("Sign out") }
        val ann = StandIns.newUser("asker"); val bob = StandIns.newUser("payer")
        phone.onboard(ann)
        click(hasText("@$ann"))
        phone.tap("Request a specific stock")
        phone.waitFor("Request which stock?")
        phone.tap("NVIDIA")
        phone.tap("Shares")
        click(hasText("1"))
        phone.tap("Continue")
        phone.tap("Create request")
        phone.waitFor("Request ready")
        val prefix = "https://links.example/r/"
        val url = rule.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text
        // The token after the prefix must be 6 to 64 URL-safe characters.
        assertTrue(url, Regex("${Regex.escape(prefix)}[A-Za-z0-9_-]{6,64}").matches(url))
        phone.open(url)
        phone.waitFor("This is your own request.")
        click(hasText("Close"))

        signOut()
        phone.onboard(bob)
        // Prompt count before paying, so the check below can see at least one new prompt.
        val prompts = BiometricStub.prompts
        phone.open(url)
        phone.tap("Pay 1 NVDA")
        phone.waitFor("Paid")
        phone.until("the app refreshed after paying") {
            // The payer's NVDA falls to 24; the requester later shows 26, two apart for the one
            // share that moved.
            StockTapApplication.graph(phone.activity).appState.snapshot.holding("NVDA")?.quantity?.toInt() == 24
        }
        assertTrue("the payment asks for biometrics", BiometricStub.prompts > prompts)
        phone.tap("Done")
        phone.waitFor("24 NVDA")
        phone.open(url)
        phone.waitFor("This request was already paid.")
        click(hasText("Close"))

        signOut()
        phone.signIn(ann)
        phone.tap("Open StockTap")
        phone.waitFor("26 NVDA")
    }
}

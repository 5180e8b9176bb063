package com.ixverix.stocktapandroid

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @get:Rule val rule = phoneRule()
    /**
     * Lazy, so the Phone and its activity are built on first use inside a test, after the rule has
     * started.
     */
    private val phone by lazy { Phone(rule) }

    private fun click(m: SemanticsMatcher) {
        // Used where a label alone is ambiguous for Phone.tap, such as the keypad digit "1". The
        // node must be enabled and clickable, and a failed scroll is ignored.
        val node = m and isEnabled() and hasClickAction()
        phone.until("$m can be tapped") { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(node).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Home > Link > [stock] > 1 share > StockLink > create; returns the URL the ready screen shows, back on Home. */
    private fun createLink(stock: String): String {
        click(hasText("Link"))
        phone.tap(stock)
        phone.tap("Shares")
        click(hasText("1"))
        phone.tap("Continue")
        phone.tap("Create a StockLink")
        phone.tap("Create StockLink")
        phone.waitFor("StockLink ready")
        val url = rule.onAllNodes(hasText("https://links.example/", substring = true)).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text
        // The URL must use the c or claim path with a code of 6 to 64 characters, the same limits
        // the router enforces.
        assertTrue(url, Regex("https://links\\.example/(c|claim)/[A-Za-z0-9_-]{6,64}").matches(url))
        // Waits until the app's state lists the link, so the holdings read afterwards already
        // reflect the share it took.
        phone.until("the app refreshed after creating it") { snapshot().links.any { it.url == url } }
        click(hasContentDescription("Close"))
        phone.waitFor("Portfolio")
        return url
    }

    private fun snapshot() = StockTapApplication.graph(phone.activity).appState.snapshot

    private fun holds(ticker: String, qty: Int) = phone.until("the app holds $qty $ticker") {
        // compareTo rather than equals, so 10 matches 10.0000 whatever the scale.
        snapshot().holding(ticker)?.quantity?.compareTo(qty.toBigDecimal()) == 0
    }

    private fun switchTo(user: String) {
        click(hasText("Profile"))
        phone.tap("Sign out")
        phone.onboard(user)
    }

    @Test fun linkIsClaimedByAnotherUserAndACancelledLinkReturnsItsShares() {
        val ann = StandIns.newUser("linker"); val bob = StandIns.newUser("claimer")
        phone.onboard(ann)
        val gift = createLink("NVIDIA")
        createLink("Apple")
        // Each link takes one share: 25 − 1 = 24 NVDA and 10 − 1 = 9 AAPL.
        phone.waitFor("24 NVDA"); phone.waitFor("9 AAPL")
        click(hasText("Activity"))
        phone.tap("StockLink · AAPL")
        phone.tap("Cancel and return shares")
        phone.waitFor("Cancelled")
        // Cancelling returns the share: 9 + 1 = 10.
        holds("AAPL", 10)
        assertTrue(!phone.has("Cancel and return shares"))
        click(hasContentDescription("Back"))

        switchTo(bob)
        phone.open(gift)
        phone.tap("Claim $")
        phone.waitFor("Claimed")
        // The claimer starts with 25 NVDA, and the claimed share makes 26.
        holds("NVDA", 26)
        phone.tap("Done")
        phone.waitFor("26 NVDA")
    }

    @Test fun claimScreenRefusesOwnExpiredAndAlreadyClaimedLinks() {
        val ann = StandIns.newUser("linker"); val bob = StandIns.newUser("claimer")
        phone.onboard(ann)
        val gift = createLink("NVIDIA")
        val ttl = StandIns.backend.linkTtl
        StandIns.backend.linkTtl = Duration.ofSeconds(2)
        // The lifetime is restored in finally even if creation fails, so later links get the usual
        // lifetime.
        val stale = try { createLink("Apple") } finally { StandIns.backend.linkTtl = ttl }
        // Taken after creation, so the wait below runs until the 2-second lifetime has surely
        // passed.
        val made = System.nanoTime()
        phone.open(gift)
        // The creator opens her own link.
        phone.waitFor("You created this StockLink, so you can't claim it."); phone.waitFor("Manage it from Activity.")
        click(hasText("Close"))

        switchTo(bob)
        phone.until("the 2 s link expired") { System.nanoTime() - made > 2_000_000_000 }
        phone.open(stale)
        phone.waitFor("This StockLink has expired.")
        click(hasText("Close"))
        phone.open(gift)
        phone.waitFor("Claim $")
        // Another user claims the link directly on the backend while the claimer's screen still
        // offers it. The tap then meets an already-claimed link, and the button stays.
        backend(backendUser("carl"), "POST", "/v1/links/${gift.substringAfterLast('/')}/claim", "{}")
        phone.tap("Claim $")
        phone.waitFor("This StockLink was already claimed.")
        assertTrue(phone.has("Claim $"))
    }
}

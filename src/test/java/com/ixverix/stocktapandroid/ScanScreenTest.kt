/*
 * Uses the scan screen's paste field as the way in: each links.example link must route to its
 * screen even when the object doesn't exist, a custom-scheme link is refused as not a StockTap
 * code, and a link on another host leaves the scan screen where it is.
 */
package com.ixverix.stocktapandroid

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    @get:Rule val rule = phoneRule()
    /**
     * Lazy so the Phone is built inside the test, after the rule has started.
     */
    private val phone by lazy { Phone(rule) }

    @Test fun pastedLinksRouteToTheirScreensAndForeignCodesAreRefused() {
        phone.onboard(StandIns.newUser("scan"))
        for ((link, screen) in listOf(
            "https://links.example/u/somebody" to "Send which stock?",
            "https://links.example/c/nosuch1" to "This StockLink doesn't exist.",
            "https://links.example/request/nosuch1" to "This request doesn't exist.",
            "https://links.example/t/no_such_session_token" to "This tap session doesn't exist",
        )) {
            paste(link)
            phone.waitFor(screen)
            // Back runs on the idle UI thread so the next paste starts from Home.
            rule.runOnIdle { phone.activity.onBackPressedDispatcher.onBackPressed() }
        }
        paste("rork-stocktap-dev://auth/callback?code=x")
        phone.waitFor("That's not a StockTap code.")
        // The refusal keeps the scan screen up, so Scan is not tapped again.
        paste("https://elsewhere.example/u/somebody", open = false)
        assertTrue(phone.has("No camera available on this device.") && phone.has("OR PASTE A LINK"))
    }

    /** Pastes [text] into the scan screen's link field (opening the screen from Home first) and presses Open. */
    private fun paste(text: String, open: Boolean = true) {
        if (open) phone.tap("Scan")
        phone.waitFor("OR PASTE A LINK")
        phone.type(text)
        phone.tap("Open")
    }
}

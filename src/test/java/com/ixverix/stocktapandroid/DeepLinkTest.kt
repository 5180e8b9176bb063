/*
 * Tests the app's deep links. One test drives a full Phone with links that arrive from outside and
 * from an NFC tag. One checks DeepLinkRouter.parse against a table of accepted and rejected
 * strings. One checks that each URL StockTapLinkBuilder produces parses back to the same DeepLink.
 * Robolectric runs the activity and Compose on the JVM.
 */
package com.ixverix.stocktapandroid

import com.ixverix.stocktapandroid.core.deeplinks.DeepLink
import com.ixverix.stocktapandroid.core.deeplinks.DeepLinkRouter
import com.ixverix.stocktapandroid.core.deeplinks.DeepLinkSendPrefill
import com.ixverix.stocktapandroid.core.deeplinks.StockTapLinkBuilder
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.TransferAmount
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.NfcStub

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule val rule = phoneRule()
    /**
     * This token is accepted where "short" as rt and "short-token" are refused, so all three tests
     * use it as a valid token.
     */
    private val token = "Tok_en-0123456789"

    @Test fun linksFromOutsideAndNfcTagsReachTheirScreens() {
        val phone = Phone(rule)
        phone.onboard(StandIns.newUser("dl"))
        // A stale sign-in callback arrives while the user is signed in. The links after it must
        // still reach their screens.
        phone.open("rork-stocktap-dev://auth/callback?code=stale")
        // No StockLink has this code, so the claim screen shows its not-found message.
        phone.open("stocktap://claim/nosuch1")
        phone.waitFor("This StockLink doesn't exist.")
        phone.open("https://links.example/r/nosuch1")
        phone.waitFor("This request doesn't exist.")
        // The intent's data URI is cleared, so the tap session can only be reached from what
        // ndefIntent attached besides it.
        phone.controller.newIntent(NfcStub.ndefIntent("https://links.example/t/$token").setData(null))
        phone.waitFor("This tap session doesn't exist")
    }

    @Test fun parseAcceptsTheLinkFormsAndRejectsTheRest() {
        val shares = DeepLinkSendPrefill("BRK.B", TransferAmount(AmountMode.SHARES, BigDecimal("2.5")))
        mapOf(
            "stocktap://user/Bob" to DeepLink.User("bob", null),
            "HTTPS://WWW.Links.Example/u//bob?rt=$token" to DeepLink.User("bob", token),
            "http://links.example/user/bob" to DeepLink.User("bob", null),
            "stocktap://send/bob?asset=brk.b&amount=2.5&mode=shares" to DeepLink.Send("bob", shares),
            "https://links.example/send/bob?asset=toolongx&amount=0" to DeepLink.Send("bob", DeepLinkSendPrefill()),
            "https://links.example/send/bob?amount=10" to
                DeepLink.Send("bob", DeepLinkSendPrefill(null, TransferAmount(AmountMode.USD, BigDecimal(10)))),
            "stocktap://tap/$token" to DeepLink.TapSession(token),
            "https://links.example/t/$token" to DeepLink.TapSession(token),
            "https://links.example/tap/$token" to DeepLink.TapSession(token),
            "stocktap://claim/abc-12" to DeepLink.Claim("abc-12"),
            "https://links.example/c/abc_12" to DeepLink.Claim("abc_12"),
            "https://links.example/claim/abc123" to DeepLink.Claim("abc123"),
            "stocktap://request/abc123" to DeepLink.Request("abc123"),
            "https://links.example/r/abc123" to DeepLink.Request("abc123"),
            "https://links.example/request/abc123" to DeepLink.Request("abc123"),
            "  rork-stocktap-dev://auth/callback?code=xyz " to DeepLink.AuthCallback("xyz"),
            "rork-other://cb" to DeepLink.AuthCallback(null),
        ).forEach { (text, link) -> assertEquals(text, link, DeepLinkRouter.parse(text)) }
        // Rejected: blank input, other schemes and a lookalike host, missing or unknown paths, a
        // username that starts with a digit or has two letters, a short rt, claim codes under 6
        // characters or with '!', a 65-character request id, and a token followed by a non-ASCII
        // character.
        listOf(
            null, "", "   ", "not a link", "mailto:bob@links.example", "ftp://links.example/u/bob",
            "https://links.example.evil/u/bob", "https://links.example/u", "https://links.example/x/bob",
            "https://links.example/u/1bob", "https://links.example/u/bob?rt=short", "stocktap://user/",
            "stocktap://wallet/bob", "https://links.example/c/abc12", "https://links.example/c/abc!123",
            "https://links.example/r/" + "a".repeat(65), "https://links.example/t/short-token",
            "https://links.example/t/${token}é", "stocktap://send/ab",
        ).forEach { assertEquals(it, null, DeepLinkRouter.parse(it)) }
    }

    /**
     * Every link kind, including a send with an empty prefill, must survive url() and then parse()
     * unchanged.
     */
    @Test fun builtLinksParseBack() {
        val shares = DeepLinkSendPrefill("AAPL", TransferAmount(AmountMode.SHARES, BigDecimal("12.5")))
        listOf(
            DeepLink.User("bob", token), DeepLink.Send("bob", shares), DeepLink.Send("bob", DeepLinkSendPrefill()),
            DeepLink.TapSession(token), DeepLink.Claim("abc123"), DeepLink.Request("abc123"),
        ).forEach { assertEquals(it, DeepLinkRouter.parse(StockTapLinkBuilder.url(it))) }
        // profile() builds a user link without an rt token.
        assertEquals(DeepLink.User("bob", null), DeepLinkRouter.parse(StockTapLinkBuilder.profile("bob")))
        assertEquals(DeepLink.TapSession(token), DeepLinkRouter.parse(StockTapLinkBuilder.tapSession(token)))
        assertEquals(DeepLink.Claim("abc123"), DeepLinkRouter.parse(StockTapLinkBuilder.claim("abc123")))
        assertEquals(DeepLink.Request("abc123"), DeepLinkRouter.parse(StockTapLinkBuilder.request("abc123")))
    }
}

/*
 * A Robolectric UI test checks that a transfer from another user shows up in the activity list, in
 * the transfer detail and in the shared receipt. sendOverHttp drives the backend directly as the
 * sender. It sets a username, registers an EC public key, resolves the recipient, creates an
 * intent, then signs and executes it. The returned transfer JSON supplies the expected id,
 * reference and amounts.
 */
package com.ixverix.stocktapandroid

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    @get:Rule val rule = phoneRule()

    @Test fun activityListAndTransferDetailShowAReceivedTransfer() {
        val phone = Phone(rule)
        val me = StandIns.newUser("ava")
        phone.onboard(me)
        phone.tap("Activity")
        phone.waitFor("No activity yet")
        val sender = StandIns.newUser("bo")
        val t = sendOverHttp(sender, me, "AAPL", "1", memo = "for lunch")
        pullToRefresh(rule)
        // The expected amount is formatted from the returned usdValue with the app's own
        // formatter, so the check holds at any quoted price.
        val usd = MoneyFormatter.usd(BigDecimal(t.str("usdValue")))
        phone.waitFor("Received AAPL")
        phone.waitFor("from @$sender")
        phone.waitFor("+$usd")

        phone.tap("Received AAPL")
        phone.waitFor("Transfer ID")
        listOf(t.str("id"), t.str("settlementReference"), "$sender · @$sender", "for lunch",
            MoneyFormatter.usd(BigDecimal(t.str("pricePerShare")))).forEach { phone.waitFor(it) }
        rule.onNodeWithContentDescription("Share receipt").performClick()
        // Sharing starts a chooser, and the intent to share is read from the chooser's
        // EXTRA_INTENT.
        val shared = shadowOf(phone.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = shared.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        // The actual text is the failure message; "1 shares" follows from sending the shares
        // string "1".
        assertTrue(text, text.startsWith("Received $usd of AAPL (1 shares) from @$sender on StockTap"))
    }
}

/**
 * [from] (a backend user made over HTTP, with a software device key) sends [shares] of [ticker] to @[to] over the
 * backend's API, signing the authorization as WalletService does. Returns the transfer.
 */
internal fun sendOverHttp(from: String, to: String, ticker: String, shares: String, memo: String? = null): JsonObject {
    // The sender's username is set to the from string itself, which is why the test expects "from
    // @" followed by that string.
    backend(from, "POST", "/v1/me/username", """{"username":"$from"}""")
    val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val b64 = Base64.getEncoder()
    backend(from, "POST", "/v1/me/device-keys", """{"publicKey":"${b64.encodeToString(keys.public.encoded)}"}""")
    val toId = backend(from, "GET", "/v1/users/$to").str("id")
    val intent = backend(from, "POST", "/v1/transfers/intents", """{"method":"username","ticker":"$ticker","recipientID":"$toId",""" +
        """"amount":{"mode":"shares","value":"$shares"}${memo?.let { ",\"memo\":\"$it\"" }.orEmpty()}}""")
    // Normalizes decimals for the payload: "1.000000" becomes "1", and "100" stays "100" rather
    // than "1E+2".
    val plain = { v: String -> BigDecimal(v).stripTrailingZeros().toPlainString() }
    val signedAt = Instant.now().toString()
    // Eight fields joined with "|" in a fixed order, ending with the same signedAt that is sent
    // alongside the signature.
    val payload = listOf("stocktap.transfer.v1", intent.str("id"), intent.str("sender", "id"), toId, ticker,
        plain(intent.str("shares")), plain(intent.str("quotedPrice")), signedAt).joinToString("|")
    // Lowercase hex of the SHA-256 of the payload bytes, 64 characters long.
    val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString("") { "%02x".format(it) }
    // Signs the same payload bytes with the private half of the key registered above.
    val signature = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(payload.toByteArray()); sign() }
    return backend(from, "POST", "/v1/transfers/intents/${intent.str("id")}/execute", """{"authorization":{"payload":"$payload",""" +
        """"payloadDigest":"$digest","signature":"${b64.encodeToString(signature)}","signedAt":"$signedAt"}}""")
}

package com.ixverix.stocktapandroid

import android.content.Intent
import android.nfc.NfcAdapter
import com.ixverix.stocktapandroid.core.deeplinks.StockTapLinkBuilder
import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.NfcStub

@RunWith(RobolectricTestRunner::class)
class TapTest {
    @get:Rule val rule = phoneRule()

    @Test fun sendByNfcTapReadsTheReceiversTagPairsAndSends() {
        val bob = backendUser("bob")
        NfcStub.enable()
        val phone = Phone(rule)
        startTap(phone)
        phone.waitFor("Hold phones together")
        // The other phone's tag serves Bob's profile link, which pairs the session with him.
        NfcStub.tap(NfcStub.otherPhone(StockTapLinkBuilder.profile(bob)))
        phone.waitFor("@$bob")
        phone.tap("Confirm and send")
        phone.waitFor("is on its way to @$bob")
        // compareTo gives 1 when Bob now holds more than 10.
        assertEquals(1, shares(bob, "AAPL").compareTo(BigDecimal(10)))
    }

    @Test fun tapFallbackReceiverJoinsWithTheSharedSessionLink() {
        val bob = backendUser("bob")
        val phone = Phone(rule)
        startTap(phone)
        phone.tap("Show a code instead")
        phone.tap("Share session link")
        val shared = shadowOf(phone.activity).nextStartedActivity
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Bob joins straight through the backend, using the token after the session link prefix.
        backend(bob, "POST", "/v1/tap/sessions/${shared.substringAfter("https://links.example/t/")}/join")
        phone.waitFor("@$bob")
        phone.tap("Confirm and send")
        phone.waitFor("is on its way to @$bob")
        assertEquals(1, shares(bob, "AAPL").compareTo(BigDecimal(10)))
    }

    @Test fun joinTapSessionFromLinkWaitsForTheSenderThenReceives() {
        val carol = backendUser("carol")
        // Carol's device key is a P-256 pair made here; its public half is registered in its
        // standard X.509 encoding, base64.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        backend(carol, "POST", "/v1/me/device-keys", """{"publicKey":"${Base64.getEncoder().encodeToString(key.public.encoded)}"}""")
        val intent = backend(carol, "POST", "/v1/transfers/intents", """{"method":"tap","ticker":"AAPL","amount":{"mode":"usd","value":"5"}}""")
        val phone = Phone(rule)
        val dave = StandIns.newUser("dave")
        phone.onboard(dave)
        phone.open("https://links.example/t/${intent.str("session", "value")}")
        phone.waitFor("Waiting for @$carol to confirm")
        val id = intent.str("id")
        // Joining already set Dave as the intent's recipient before Carol signs.
        assertEquals(StandIns.signIn.subjectOf(dave), backend(carol, "GET", "/v1/transfers/intents/$id").str("recipient", "id"))
        execute(carol, key.private, intent, StandIns.signIn.subjectOf(dave))
        phone.waitFor("from @$carol is in your portfolio")
    }

    @Test fun backFromTapWhileTheIntentIsCreatedStartsNoReader() {
        NfcStub.enable()
        val phone = Phone(rule)
        startTap(phone, tapPhones = false)
        // The backend answers nothing until the sender is back on the method step.
        synchronized(StandIns.backend) {
            phone.tap("Tap phones")
            phone.activity.onBackPressedDispatcher.onBackPressed()
            phone.waitFor("How do you want to send?")
        }
        // After release the intent-creation reply arrives; two seconds later the reader must still
        // be off.
        phone.runFor(2_000)
        check(!shadowOf(NfcAdapter.getDefaultAdapter(phone.activity)).isInReaderMode)
    }

    /** A new sender sends $5 of Apple: on to the method step, then (unless told not to) into Tap to send. */
    private fun startTap(phone: Phone, tapPhones: Boolean = true) {
        phone.onboard(StandIns.newUser("tap"))
        listOf("Tap", "Apple Inc.", "$5", "Continue").forEach(phone::tap)
        if (tapPhones) phone.tap("Tap phones")
    }

    /** Signs [sender]'s tap intent to [recipientId] with [key] as WalletService does, and executes it. */
    private fun execute(sender: String, key: PrivateKey, intent: JsonObject, recipientId: String) {
        // Truncated to whole seconds so the text form carries no fraction.
        val at = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        // Numbers are written without trailing zeros or exponent, e.g. 1.500000 as 1.5.
        fun plain(key: String) = BigDecimal(intent.str(key)).stripTrailingZeros().toPlainString()
        // Eight fields joined by |, in the order TransferRulesTest checks for the wallet's
        // payload.
        val payload = listOf("stocktap.transfer.v1", intent.str("id"), intent.str("sender", "id"), recipientId, "AAPL",
            plain("shares"), plain("quotedPrice"), at).joinToString("|")
        // Lowercase hex of SHA-256 over the payload's bytes.
        val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString("") { "%02x".format(it) }
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(key); update(payload.toByteArray()); sign() }
        backend(sender, "POST", "/v1/transfers/intents/${intent.str("id")}/execute", """{"authorization":{"payload":"$payload",
            "payloadDigest":"$digest","signedAt":"$at","signature":"${Base64.getEncoder().encodeToString(signature)}"}}""")
    }

}

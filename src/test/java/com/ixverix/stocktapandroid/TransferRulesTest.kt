/*
 * Checks the transfer rules below the screens, using the app's own object graph under Robolectric.
 * One test signs a fixed intent through the wallet and verifies the payload fields, digest, device
 * key fingerprint and signature with the JDK alone; another checks when the authorizer asks for
 * biometrics and that a cancelled prompt reaches the caller; a third maps server and client errors
 * to the texts and recovery hints the screens show. intent builds the same Ann-to-Bob AAPL intent
 * each time, varying only its dollar value.
 */
package com.ixverix.stocktapandroid

import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.ixverix.stocktapandroid.core.network.ApiException
import com.ixverix.stocktapandroid.core.security.BiometricAuthException
import com.ixverix.stocktapandroid.core.security.TransferAuthorizationPolicy
import com.ixverix.stocktapandroid.core.transfers.TransferError
import com.ixverix.stocktapandroid.core.transfers.TransferService
import com.ixverix.stocktapandroid.core.wallet.TransferAuthorization
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.AssetKind
import com.ixverix.stocktapandroid.model.TransferAmount
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.TransferIntentStatus
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.model.TransferSessionToken
import com.ixverix.stocktapandroid.model.UserPreview
import java.math.BigDecimal
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.BiometricStub
import stubs.KeyStoreStub

@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    /**
     * Taken from the Robolectric application, so wallet, authorizer and device keys are the app's
     * own objects.
     */
    private val graph = ApplicationProvider.getApplicationContext<StockTapApplication>().graph
    private val bob = UserPreview("usr_bob", "bob", "Bob", null)
    /**
     * Ann sends 1.5 AAPL shares at a quoted 190.50 to Bob by username with an empty session token;
     * only the dollar value changes between calls.
     */
    private fun intent(usd: String) = TransferIntent(
        "int_1", UserPreview("usr_ann", "ann", "Ann", null), Asset("AAPL", "Apple Inc.", AssetKind.STOCK, "#000000", null, ""),
        TransferAmount(AmountMode.SHARES, BigDecimal("1.5")), BigDecimal("190.50"), BigDecimal("1.500000"), BigDecimal(usd),
        TransferMethod.USERNAME, TransferSessionToken("", Instant.MAX), bob, Instant.now(), Instant.MAX, null,
        TransferIntentStatus.OPEN, null, null,
    )

    @Test fun signedPayloadAndDigestVerifyAgainstTheRegisteredKeyAndNotWhenChanged() {
        KeyStoreStub.install()
        val auth = graph.wallet.authorize(intent("285.75"), bob, biometricVerified = false)
        val parts = auth.payload.split("|")
        // The shares and price appear without trailing zeros: 1.500000 becomes 1.5 and 190.50
        // becomes 190.5.
        assertEquals(listOf("stocktap.transfer.v1", "int_1", "usr_ann", "usr_bob", "AAPL", "1.5", "190.5"), parts.take(7))
        // The eighth field is the signing time, equal to signedAt to the second.
        assertEquals(auth.signedAt.epochSecond, Instant.parse(parts[7]).epochSecond)
        assertEquals(parts[7], auth.signedAtText)
        assertEquals(hex(sha256(auth.payload.toByteArray())), auth.payloadDigest)
        val raw = Base64.getDecoder().decode(graph.deviceKeys.publicKeyBase64())
        // The fingerprint is SHA-256 over the decoded public key bytes, in hex.
        assertEquals(hex(sha256(raw)), auth.deviceKeyFingerprint)
        val p256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        // The raw key is 64 bytes, the X and Y coordinates of a P-256 point at 32 bytes each, read
        // as unsigned integers.
        val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(
            ECPoint(BigInteger(1, raw.copyOfRange(0, 32)), BigInteger(1, raw.copyOfRange(32, 64))), p256))
        // The P1363 format reads the signature as plain r and s values rather than DER.
        fun verifies(payload: String) = Signature.getInstance("SHA256withECDSAinP1363Format", "SunEC")
            .run { initVerify(key); update(payload.toByteArray()); verify(Base64.getDecoder().decode(auth.signature)) }
        assertTrue(verifies(auth.payload))
        // Changing the shares field from 1.5 to 15 must break the signature.
        assertFalse(verifies(auth.payload.replace("|1.5|", "|15|")))
    }

    @Test fun authorizerPromptsFromTwoHundredFiftyDollarsOrWhenAskedAndCancelPropagates() {
        val off = TransferAuthorizationPolicy(false)
        val on = TransferAuthorizationPolicy(true)
        // With the setting off the threshold is $250: 249.99 does not prompt and 250 does; with it
        // on even $1 prompts.
        assertFalse(graph.authorizer.willPromptForDeviceAuthentication(BigDecimal("249.99"), off))
        assertTrue(graph.authorizer.willPromptForDeviceAuthentication(BigDecimal("250"), off))
        assertTrue(graph.authorizer.willPromptForDeviceAuthentication(BigDecimal("1"), on))
        KeyStoreStub.install()
        // Gives the authorizer a FragmentActivity as the graph's current activity while it
        // prompts.
        graph.currentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val prompts = BiometricStub.prompts
        assertFalse(authorize("5", off).getOrThrow().biometricVerified)
        // $5 with the setting off is signed without a prompt, so the count is unchanged.
        assertEquals(prompts, BiometricStub.prompts)
        assertTrue(authorize("250", off).getOrThrow().biometricVerified)
        BiometricStub.answer = BiometricStub.Answer.CANCEL
        try {
            assertTrue(authorize("5", on).exceptionOrNull() is BiometricAuthException.Cancelled)
        } finally { BiometricStub.answer = BiometricStub.Answer.SUCCESS }
        // The $250 prompt and the cancelled one.
        assertEquals(prompts + 2, BiometricStub.prompts)
    }

    @Test fun serverCodesMapToTheErrorsAndTextsTheUiShows() {
        fun server(code: String, message: String? = null, detail: String? = null) =
            TransferService.map(ApiException.Server(422, code, message, detail))
        // The detail carries held and needed amounts split by |, here 3.5 and 10, and the text is
        // built from them in place of the server's message.
        val short = server("INSUFFICIENT_HOLDINGS", "You have 3.5 AAPL", "3.5|10") as TransferError.InsufficientHoldings
        assertEquals("You have 3.5 shares, but this send needs 10.", short.message)
        assertEquals("Lower the amount or pick another stock.", short.recovery)
        // A detail with no | falls back to 0 for both amounts.
        assertEquals("You have 0 shares, but this send needs 0.", server("INSUFFICIENT_HOLDINGS", detail = "3.5").message)
        // The server's own wording is replaced by a fixed text.
        assertEquals("We couldn't find that person.", server("RECIPIENT_NOT_FOUND", "We couldn't find @x.").message)
        assertEquals("Sends are limited to $10,000 per transfer.", server("AMOUNT_TOO_LARGE").message)
        assertEquals("Sends start at $1.", server("AMOUNT_TOO_SMALL").message)
        val rejected = server("SIGNATURE_INVALID", "The signature doesn't match your device key.") as TransferError
        // Signature failures put the server's message after a fixed prefix and may be retried;
        // without a message the code follows the prefix.
        assertEquals("Authorization failed: The signature doesn't match your device key." to true, rejected.message to rejected.isRetryable)
        assertEquals("Authorization failed: DEVICE_KEY_UNKNOWN", server("DEVICE_KEY_UNKNOWN").message)
        assertEquals("Ask the sender to start a new tap.", (server("SESSION_TAKEN") as TransferError.SessionNotFound).recovery)
        assertTrue((server("INTENT_EXPIRED") as TransferError.IntentExpired).isRetryable)
        val settle = server("DB_ERROR", "boom") as TransferError.SettlementFailed
        assertEquals("The transfer couldn't be settled: boom" to "Nothing left your account. Try again in a moment.", settle.message to settle.recovery)
        // Unknown codes show the server's message, or the code itself when there is none.
        assertEquals("Server says no", server("SOMETHING_NEW", "Server says no").message)
        assertEquals("SOMETHING_NEW", server("SOMETHING_NEW").message)
        assertTrue(TransferService.map(ApiException.Transport("reset")) is TransferError.NetworkUnavailable)
        // Unauthorized is passed through as the same object, not wrapped.
        assertSame(ApiException.Unauthorized, TransferService.map(ApiException.Unauthorized))
        assertEquals("We couldn't read the server's response.", TransferService.map(ApiException.Decoding("json")).message)
    }

    /** Runs the authorizer, letting the main looper answer the prompt. */
    private fun authorize(usd: String, policy: TransferAuthorizationPolicy): Result<TransferAuthorization> {
        var result: Result<TransferAuthorization>? = null
        // Unconfined runs the coroutine at once up to its first suspension; the prompt's answer
        // then arrives through the main looper.
        CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { graph.authorizer.authorize(intent(usd), bob, policy) } }
        // Up to 50 idles of 100 ms, about five seconds, skipped once a result is set.
        repeat(50) { if (result == null) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        return result ?: error("the prompt never answered")
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

/*
 * Registers this device's signing key with the account, keeps a cached snapshot of the account's
 * wallet, and signs transfer intents with the device key. registerDevice makes sure the key
 * exists, sends its fingerprint, public key, hardware flag and a readable device name to the API,
 * then drops the cache so currentWallet rebuilds it from the server. The snapshot is reused until
 * invalidate or registerDevice clears it. authorize signs a timestamped canonical payload and
 * returns the signature together with a hex SHA-256 digest of the same bytes.
 */
package com.ixverix.stocktapandroid.core.wallet

import android.os.Build
import android.util.Base64

import com.ixverix.stocktapandroid.core.network.StockTapApi
import com.ixverix.stocktapandroid.core.security.DeviceKeyService
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.model.Wallet

import java.security.MessageDigest
import java.time.Instant
import java.util.Locale

class WalletService(private val deviceKeys: DeviceKeyService, private val api: StockTapApi) {

    private var cachedWallet: Wallet? = null

    /** Creates or loads the device key and registers it with the account. */
    suspend fun registerDevice(): Wallet {
        deviceKeys.ensureKeyExists()
        api.registerDeviceKey(
            fingerprint = deviceKeys.publicKeyFingerprint(),
            publicKey = deviceKeys.publicKeyBase64(),
            hardwareBacked = deviceKeys.isHardwareBacked,
            deviceName = deviceName()
        )
        // Without this, currentWallet would return the snapshot from before registration, and
        // isRegistered could still be false.
        cachedWallet = null
        return currentWallet()
    }

    suspend fun currentWallet(): Wallet {
        // A cached snapshot never expires on its own, so device changes made elsewhere show up
        // only after invalidate.
        cachedWallet?.let { return it }
        val fp = deviceKeys.publicKeyFingerprint()
        val me = api.me()
        // isRegistered is true when any device the server lists has this key's fingerprint.
        return Wallet(
            accountId = me.profile.id,
            deviceKeyFingerprint = fp,
            isHardwareBacked = deviceKeys.isHardwareBacked,
            isRegistered = me.devices.any { it.fingerprint == fp },
            devices = me.devices
        ).also { cachedWallet = it }
    }

    fun invalidate() { cachedWallet = null }

    /** Signs a transfer intent with this device's key. */
    @Throws(WalletException.SigningFailed::class)
    fun authorize(
        intent: TransferIntent,
        recipient: UserPreview,
        biometricVerified: Boolean
    ): TransferAuthorization {
        // A single Instant goes into both the signed payload and signedAt, so the two always
        // match.
        val signedAt = Instant.now()
        val payload = TransferAuthorization.canonicalPayload(intent, recipient, signedAt)
        val messageData = payload.toByteArray(Charsets.UTF_8)
        try {
            val sig = deviceKeys.sign(messageData)
            // Each byte becomes two lowercase hex digits, so the 32-byte digest is a 64-character
            // string.
            val messageHash = MessageDigest.getInstance("SHA-256").digest(messageData)
                .joinToString("") { "%02x".format(it) }
            return TransferAuthorization(
                intentId = intent.id,
                deviceKeyFingerprint = deviceKeys.publicKeyFingerprint(),
                payload = payload,
                payloadDigest = messageHash,
                signature = Base64.encodeToString(sig, Base64.NO_WRAP),
                signedAt = signedAt,
                biometricVerified = biometricVerified
            )
        } catch (e: Exception) {
            // Any exception from signing, hashing or the fingerprint lookup comes out as
            // SigningFailed, using the message or, if there is none, the exception's class name.
            throw WalletException.SigningFailed(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun deviceName(): String {
        val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase(Locale.ROOT) }
        val model = Build.MODEL.orEmpty()
        // For example, maker "google" becomes "Google" and model "Pixel 7" gives "Google Pixel 7".
        // A model such as "Samsung Galaxy" already starts with its maker, so it is used alone, and
        // trim drops the space when either part is empty.
        return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
    }
}

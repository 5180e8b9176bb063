/*
 * Keeps one P-256 signing key pair in the Android Keystore under a fixed alias. rawPublicKey and
 * sign create it on first use, and creation tries StrongBox before a default key. The public key
 * leaves the class as 64 raw bytes, Base64 or a SHA-256 hex fingerprint, and signatures leave as
 * 64-byte r||s converted from DER. The keystore is loaded once and shared by every member. After
 * deleteKey, the next rawPublicKey or sign creates a new key pair.
 */
package com.ixverix.stocktapandroid.core.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * An elliptic-curve signing key held in the Android Keystore (hardware-backed where the device supports it).
 */
class DeviceKeyService {
    /**
     * Lazy, so the keystore opens on first use; load(null) must run before the AndroidKeyStore
     * provider can be queried.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    val hasKey: Boolean get() = keyStore.containsAlias(KEY_ALIAS)

    /** True when the device generated the key inside a secure environment (TEE or StrongBox). */
    val isHardwareBacked: Boolean
        get() {
            // A missing key or a failed lookup counts as not hardware backed, and this getter
            // never creates a key.
            val key = privateKey() ?: return false
            return try {
                val info = KeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
                    .getKeySpec(key, KeyInfo::class.java)
                // From Android 12 the security level tells TEE and StrongBox apart; older versions
                // only offer the boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                        info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
                } else {
                    @Suppress("DEPRECATION")
                    info.isInsideSecureHardware
                }
            } catch (_: Exception) { false }
        }

    /**
     * rawPublicKey and sign call this first, so callers need not.
     */
    fun ensureKeyExists() {
        if (!hasKey) generate()
    }

    fun deleteKey() {
        if (hasKey) keyStore.deleteEntry(KEY_ALIAS)
    }

    /** 64-byte raw public key (x || y). */
    fun rawPublicKey(): ByteArray {
        ensureKeyExists()
        // The Android Keystore exposes the public key through the certificate stored with the key
        // pair.
        val publicKey = keyStore.getCertificate(KEY_ALIAS)?.publicKey
            ?: throw DeviceKeyException("Public key unavailable")
        val key = publicKey as? ECPublicKey
            ?: throw DeviceKeyException("Unexpected key type")
        // Each coordinate is padded or trimmed to exactly 32 bytes by toFixedLength.
        val x = key.w.affineX.toFixedLength(32)
        val y = key.w.affineY.toFixedLength(32)
        return x + y
    }

    /**
     * NO_WRAP keeps the output on one line; 64 bytes encode to 88 characters.
     */
    fun publicKeyBase64(): String = Base64.encodeToString(rawPublicKey(), Base64.NO_WRAP)

    /**
     * Gives 64 lowercase hex characters from the SHA-256 of the 64-byte raw key.
     */
    fun publicKeyFingerprint(): String = MessageDigest.getInstance("SHA-256")
        .digest(rawPublicKey()).toHex()

    /** Signature over `payload`, in raw 64-byte (r || s) form. */
    fun sign(payload: ByteArray): ByteArray {
        ensureKeyExists()
        val key = privateKey() ?: throw DeviceKeyException("Signing key unavailable")
        // The key is generated with only the SHA-256 digest allowed, which matches this algorithm.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(payload)
        }.sign()
        return derToRaw(signature)
    }

    /**
     * Every keystore error becomes null, and each caller decides whether that is an error.
     */
    private fun privateKey(): PrivateKey? = try {
        keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
    } catch (_: Exception) { null }

    private fun generate() {
        val generator = KeyPairGenerator.getInstance("EC", ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        // Prefer StrongBox (a dedicated secure chip); fall back to the TEE for devices without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On success the StrongBox key is kept; on any exception the same generator is
            // re-initialized below.
            try {
                generator.initialize(builder.setIsStrongBoxBacked(true).build())
                generator.generateKeyPair()
                return
            } catch (_: Exception) {
                // No StrongBox on this device — fall through to a TEE-backed key.
            }
        }
        // Built fresh so the StrongBox flag set on builder does not carry over.
        val teeSpec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        generator.initialize(teeSpec)
        generator.generateKeyPair()
    }

    private companion object {
        const val KEY_ALIAS = "stocktap.device-signing-key.v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"

        // Keystore returns DER-encoded signatures; convert to the raw r||s form.
        fun derToRaw(der: ByteArray): ByteArray {
            // A DER signature is a SEQUENCE (0x30) holding two INTEGERs (0x02).
            require(der.isNotEmpty() && der[0].toInt() == 0x30) { throw DeviceKeyException("Unexpected signature encoding") }
            var idx = 2
            // A short-form length is one byte, so the integers start at index 2; in long form the
            // low bits count the extra length bytes, e.g. 0x81 moves the start to 3.
            if (der[1].toInt() and 0x80 != 0) idx += (der[1].toInt() and 0x7f)

            fun readInteger(): ByteArray {
                require(der[idx].toInt() == 0x02) { throw DeviceKeyException("Unexpected signature encoding") }
                // Read as a single byte; P-256 integers are at most 33 bytes, so the length is
                // short form.
                val length = der[idx + 1].toInt() and 0xff
                var bytes = der.copyOfRange(idx + 2, idx + 2 + length)
                idx += 2 + length
                // DER adds a leading zero when the top bit is set, giving 33 bytes; that zero is
                // stripped and short values are left-padded, e.g. a 31-byte r gets one zero byte.
                while (bytes.size > 32 && bytes[0].toInt() == 0) bytes = bytes.copyOfRange(1, bytes.size)
                require(bytes.size <= 32) { throw DeviceKeyException("Unexpected signature encoding") }
                return ByteArray(32 - bytes.size) + bytes
            }
            // r is read before s; idx carries over between the two calls.
            return readInteger() + readInteger()
        }

        fun BigInteger.toFixedLength(length: Int): ByteArray {
            // The two's-complement bytes may carry an extra sign byte or be shorter than length,
            // e.g. 33 bytes are trimmed to the low 32.
            val bytes = toByteArray()
            return when {
                bytes.size == length -> bytes
                bytes.size > length -> bytes.copyOfRange(bytes.size - length, bytes.size)
                else -> ByteArray(length - bytes.size) + bytes
            }
        }

        /**
         * %02x prints a negative Byte as its unsigned value, e.g. -1 becomes ff.
         */
        fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}

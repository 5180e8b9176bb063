package com.ixverix.stocktapandroid.model

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

/**
 * An unguessable handle for a transfer session, opaque to the client.
 */
data class TransferSessionToken(
    val value: String,
    val expiresAt: Instant,
) {
    fun isExpired(now: Instant = Instant.now()): Boolean = !now.isBefore(expiresAt)

    companion object {
        /** Validate a wire string before trusting it as a session token. */
        fun isValidFormat(raw: String): Boolean {
            // Lengths below 16 or above 128 characters are rejected before any character check.
            if (raw.length !in 16..128) return false
            // Only ASCII letters, digits, '-' and '_' pass; the code < 128 check excludes
            // non-ASCII letters and digits.
            return raw.all { it.isLetterOrDigit() && it.code < 128 || it == '-' || it == '_' }
        }

        /** Generate a fresh 24-byte (192-bit), base64url (no padding) token. */
        fun generate(): String {
            // 24 bytes encode to exactly 32 base64url characters with no padding, inside the
            // 16..128 range isValidFormat accepts.
            val bytes = ByteArray(24)
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}

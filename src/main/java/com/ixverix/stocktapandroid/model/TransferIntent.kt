package com.ixverix.stocktapandroid.model

import com.ixverix.stocktapandroid.core.deeplinks.StockTapLinkBuilder
import java.math.BigDecimal
import java.time.Instant

/**
 * A transfer record: the quoted asset amount, the session token that identifies it,
 * the optional recipient and its lifecycle status.
 */
data class TransferIntent(
    val id: String,
    val sender: UserPreview,
    val asset: Asset,
    val amount: TransferAmount,
    val quotedPrice: BigDecimal,
    val shares: BigDecimal,
    val usdValue: BigDecimal,
    val method: TransferMethod,
    val session: TransferSessionToken,
    val recipient: UserPreview?,
    val createdAt: Instant,
    val expiresAt: Instant,
    val memo: String?,
    val status: TransferIntentStatus,
    val transferId: String?,
    val requestCode: String?,
) {
    /**
     * Expired from the exact instant of expiresAt onward, not only after it; the bound is
     * inclusive.
     */
    fun isExpired(now: Instant = Instant.now()): Boolean = !now.isBefore(expiresAt)

    /**
     * Rebuilt on every read from the session token value, so it always matches the current
     * session.
     */
    val sessionUrl: String get() = StockTapLinkBuilder.tapSession(session.value)
}

/*
 * Holds one share transfer between a sender and a recipient, with the asset, share and USD
 * amounts, price, fee, status and timestamps; its two helpers read direction and the other party
 * relative to a given user id.
 */
package com.ixverix.stocktapandroid.model

import java.math.BigDecimal
import java.time.Instant

data class Transfer(
    val id: String,
    val intentId: String,
    val sender: UserPreview,
    val recipient: UserPreview,
    val asset: Asset,
    val shares: BigDecimal,
    val usdValue: BigDecimal,
    val pricePerShare: BigDecimal,
    val method: TransferMethod,
    val status: TransferStatus,
    val createdAt: Instant,
    val confirmedAt: Instant?,
    val settlementReference: String?,
    val feeUsd: BigDecimal,
    val memo: String?
) {
    fun isOutgoing(userId: String): Boolean = sender.id == userId
    /**
     * An id that matches neither party returns the sender.
     */
    fun counterparty(userId: String): UserPreview =
        if (sender.id == userId) recipient else sender
}

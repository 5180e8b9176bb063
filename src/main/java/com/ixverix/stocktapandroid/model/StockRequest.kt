package com.ixverix.stocktapandroid.model

import com.ixverix.stocktapandroid.core.deeplinks.StockTapLinkBuilder
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import java.time.Instant

/** A payment request for some [asset], identified by [code]. [amount] keeps the [AmountMode]
 *  it was asked in (dollars or shares). */
data class StockRequest(
    val id: String,
    val code: String,
    val requester: UserPreview,
    val asset: Asset,
    val amount: TransferAmount,
    val note: String?,
    val createdAt: Instant,
    val expiresAt: Instant,
    val status: StockRequestStatus,
    val paidBy: UserPreview?,
    val paidTransferId: String?,
) {
    /** The URL for this request. */
    val url: String
        get() = StockTapLinkBuilder.request(code)

    /**
     * Expiry is inclusive: at exactly expiresAt the request is no longer payable. Pass now to test
     * against a fixed time.
     */
    fun isExpired(now: Instant = Instant.now()): Boolean = now >= expiresAt

    /** True while the request is OPEN and not past its expiry. */
    fun isPayable(): Boolean =
        status == StockRequestStatus.OPEN && !isExpired()

    /** The request's amount, read back the way it was asked ("$20" vs "2 AAPL"). */
    val amountText: String
        get() = when (amount.mode) {
            // USD amounts print as money alone; the ticker is left out, as in "$20".
            AmountMode.USD -> MoneyFormatter.usdCompact(amount.value)
            AmountMode.SHARES -> "${MoneyFormatter.shares(amount.value)} ${asset.ticker}"
        }

    /** Human-readable line for sharing. */
    val shareText: String
        get() {
            // Unlike amountText, both modes name the ticker here and shares say "shares of", e.g.
            // "2 shares of AAPL".
            val describedAmount = when (amount.mode) {
                AmountMode.USD -> "${MoneyFormatter.usdCompact(amount.value)} of ${asset.ticker}"
                AmountMode.SHARES -> "${MoneyFormatter.shares(amount.value)} shares of ${asset.ticker}"
            }
            return "${requester.displayName} is requesting $describedAmount on StockTap: $url"
        }
}

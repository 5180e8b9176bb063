package com.ixverix.stocktapandroid.model

import com.ixverix.stocktapandroid.core.deeplinks.StockTapLinkBuilder
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import java.math.BigDecimal
import java.time.Instant

/** A claimable stock gift identified by [code]. [creator] is the sender, [shares] the amount of
 *  [asset] it carries and [usdValueAtCreation] its dollar value when it was created. */
data class StockLink(
    val id: String,
    val code: String,
    val creator: UserPreview,
    val asset: Asset,
    val shares: BigDecimal,
    val usdValueAtCreation: BigDecimal,
    val message: String?,
    val createdAt: Instant,
    val expiresAt: Instant,
    val status: StockLinkStatus,
    val claimedBy: UserPreview?,
    val claimedAt: Instant?,
) {
    /** The claim URL for this link. */
    val url: String
        get() = StockTapLinkBuilder.claim(code)

    /**
     * Expiry is inclusive: at exactly expiresAt the link already counts as expired. The default
     * reads the clock on each call, so pass now for a fixed, repeatable check.
     */
    fun isExpired(now: Instant = Instant.now()): Boolean = now >= expiresAt

    /** True while the link is ACTIVE and not past its expiry. */
    fun isClaimable(): Boolean =
        status == StockLinkStatus.ACTIVE && !isExpired()

    /** Human-readable line for sharing, using the dollar value at creation. */
    val shareText: String
        get() {
            // The dollar figure is usdValueAtCreation, not a live price, so the text stays the
            // same however the asset moves.
            return "${creator.displayName} sent you ${MoneyFormatter.usdCompact(usdValueAtCreation)} of ${asset.ticker} on StockTap. Claim it here: $url"
        }
}

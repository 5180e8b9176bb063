/*
 * Holds everything the send screen shows and derives the amount's values and validation from the
 * entered amount and the loaded quote. The price falls back to zero, the USD and share values are
 * built from the amount and that price, and the equivalence text and amount problem build on
 * those. canContinueFromAmount combines them to decide whether the amount step can be left.
 */
package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.AmountEntry
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.Holding
import com.ixverix.stocktapandroid.model.Quote
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockRequest
import com.ixverix.stocktapandroid.model.Transfer
import com.ixverix.stocktapandroid.model.TransferAmount
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.TransferLimits
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.model.UserPreview

import java.math.BigDecimal

/** Everything the send route renders. */
data class SendUiState(
    val step: SendStep = SendStep.STOCK,
    /** Steps reached, in order. */
    val history: List<SendStep> = emptyList(),
    val isRequest: Boolean = false,
    val method: TransferMethod = TransferMethod.USERNAME,
    val asset: Asset? = null,
    val holding: Holding? = null,
    val quote: Quote? = null,
    val entry: AmountEntry = AmountEntry(),
    val recipient: UserPreview? = null,
    val recipientLocked: Boolean = false,
    val memo: String = "",
    val assetQuery: String = "",
    val assets: List<Asset> = emptyList(),
    val isLoadingAssets: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<UserPreview> = emptyList(),
    val isSearching: Boolean = false,
    val intent: TransferIntent? = null,
    val transfer: Transfer? = null,
    val link: StockLink? = null,
    val request: StockRequest? = null,
    val isBusy: Boolean = false,
    /** A user-facing problem message. */
    val error: String? = null,
    val errorRecovery: String? = null,
    val tap: TapPhase = TapPhase.Idle,
    val secondsLeft: Long? = null
) {
    /** Zero until a quote has loaded. */
    val price: BigDecimal get() = quote?.price ?: BigDecimal.ZERO

    /**
     * Null when the entry holds no usable amount, which makes every value derived below null too.
     */
    val amount: TransferAmount? get() = entry.transferAmount

    val usdValue: BigDecimal? get() = amount?.usd(price)

    val shareValue: BigDecimal? get() = amount?.shares(price)

    /** "the other unit" — what $5 becomes in shares and vice versa. */
    val equivalentText: String?
        get() {
            // Any missing piece yields null, so no equivalence line is shown.
            val amount = this.amount ?: return null
            val ticker = asset?.ticker ?: return null
            // A zero price means no quote has loaded, so a conversion would be meaningless.
            if (price <= BigDecimal.ZERO) return null
            // Shows the unit the user did not type: in USD mode the share count, in SHARES mode
            // the dollar value.
            return when (amount.mode) {
                AmountMode.USD -> "≈ ${MoneyFormatter.shares(amount.shares(price))} $ticker"
                AmountMode.SHARES -> "≈ ${MoneyFormatter.usd(amount.usd(price))}"
            }
        }

    /**
     * amountProblem is null when there is no amount, so the separate null and price checks are
     * still needed here.
     */
    val canContinueFromAmount: Boolean
        get() = amount != null && price > BigDecimal.ZERO && amountProblem == null

    /** Why the amount on screen can't be used yet. */
    val amountProblem: String?
        get() {
            // No amount means no problem to report; the continue check handles the empty case.
            val usd = usdValue ?: return null
            val shares = shareValue ?: return null
            // Checks run minimum, then maximum, then holdings, and the first failure wins.
            if (usd < TransferLimits.minimumUsd) {
                return "Sends start at ${MoneyFormatter.usdCompact(TransferLimits.minimumUsd)}."
            }
            if (usd > TransferLimits.maximumUsd) {
                return "Sends are limited to ${MoneyFormatter.usdCompact(TransferLimits.maximumUsd)} per transfer."
            }
            // Only sends are limited by holdings, since a request asks for shares the user does
            // not give.
            if (!isRequest) {
                // With no holding, owned is zero, so any positive share amount fails.
                val owned = holding?.quantity ?: BigDecimal.ZERO
                if (shares > owned) {
                    // For example, owning 2 shares at a price of 150 reports about $300.
                    return "You have ${MoneyFormatter.shares(owned)} ${asset?.ticker ?: ""} — " +
                        "that's about ${MoneyFormatter.usd(owned * price)}."
                }
            }
            return null
        }
}

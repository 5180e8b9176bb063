/*
 * Holds one immutable view of the app state, and every derived property is a getter that is
 * recomputed on each read. Portfolio value and day change both look up each holding's quote by
 * ticker, so a holding with no quote adds nothing to either total. dayChangeFraction is built from
 * those two totals. recentCounterparties is built from activity, which merges transfers with links
 * that are not yet claimed.
 */
package com.ixverix.stocktapandroid.state

import com.ixverix.stocktapandroid.core.security.TransferAuthorizationPolicy
import com.ixverix.stocktapandroid.core.util.AppPreferences
import com.ixverix.stocktapandroid.model.ActivityItem
import com.ixverix.stocktapandroid.model.Holding
import com.ixverix.stocktapandroid.model.Quote
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockLinkStatus
import com.ixverix.stocktapandroid.model.Transfer
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.model.UserProfile
import com.ixverix.stocktapandroid.model.UserSession
import com.ixverix.stocktapandroid.model.Wallet

import java.math.BigDecimal

/**
 * The fully-resolved app state, together with values derived from it
 * (portfolioValue, dayChange, activity, lookups).
 */
data class AppSnapshot(
    val phase: AppPhase = AppPhase.LOADING,
    val session: UserSession? = null,
    val pendingSession: UserSession? = null,
    val holdings: List<Holding> = emptyList(),
    val quotes: Map<String, Quote> = emptyMap(),
    val transfers: List<Transfer> = emptyList(),
    val links: List<StockLink> = emptyList(),
    val wallet: Wallet? = null,
    val isRefreshing: Boolean = false,
    val loadError: String? = null,
    val hasLoadedOnce: Boolean = false,
    val preferences: AppPreferences = AppPreferences(),
) {
    val currentUser: UserProfile? get() = session?.user
    val currentPreview: UserPreview? get() = session?.user?.preview

    fun quote(ticker: String): Quote? = quotes[ticker]
    /**
     * If more than one holding has the same ticker, only the first one is returned.
     */
    fun holding(ticker: String): Holding? = holdings.firstOrNull { it.asset.ticker == ticker }

    fun value(holding: Holding): BigDecimal {
        // A holding with no quote counts as zero, so it does not affect portfolioValue.
        val q = quotes[holding.asset.ticker] ?: return BigDecimal.ZERO
        return holding.marketValue(q.price)
    }

    val portfolioValue: BigDecimal
        get() = holdings.fold(BigDecimal.ZERO) { acc, h -> acc.add(value(h)) }

    val dayChange: BigDecimal
        get() = holdings.fold(BigDecimal.ZERO) { acc, h ->
            val q = quotes[h.asset.ticker] ?: return@fold acc
            acc.add(h.dayChange(q))
        }

    /** Day change as a fraction of yesterday's value, 4 decimal places. */
    val dayChangeFraction: BigDecimal
        get() {
            // Yesterday's value is today's value minus the change; for example, 110 - 10 = 100, so
            // the fraction is 10/100 = 0.1000.
            val yesterday = portfolioValue.subtract(dayChange)
            // A base of zero or less returns zero instead of dividing by zero or giving a sign
            // that makes no sense.
            if (yesterday.signum() <= 0) return BigDecimal.ZERO
            return dayChange.divide(yesterday, 4, java.math.RoundingMode.HALF_EVEN)
        }

    /** Authorization policy derived from the user's preference. */
    val authorizationPolicy: TransferAuthorizationPolicy
        get() = TransferAuthorizationPolicy(preferences.biometricConfirmationEnabled)

    /** Combined account activity, newest first. */
    val activity: List<ActivityItem>
        get() {
            // Without a signed-in user, transfers cannot be given a direction, so the list is
            // empty.
            val myId = currentUser?.id ?: return emptyList()
            val transferItems = transfers.map { ActivityItem.from(it, myId) }
            val linkItems = links.filter { it.status != StockLinkStatus.CLAIMED }.map { ActivityItem.from(it) }
            // The sort is stable, so items with equal dates keep their order: transfers first,
            // then links.
            return (transferItems + linkItems).sortedByDescending { it.date }
        }

    /** Distinct recent counterparties, newest first. */
    val recentCounterparties: List<UserPreview>
        get() = activity.mapNotNull { it.counterparty }.distinctBy { it.id }
}

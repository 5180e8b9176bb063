/*
 * Renders the app's home screen from two flows on a HomeViewModel: the app snapshot and a map of
 * sparkline points keyed by ticker. HomeScreen collects both flows and lays out a lazy list. The
 * list holds a header with the greeting and portfolio total, a row of quick transfer tiles, an
 * optional load-error banner, a holdings card and a recent-activity card. It passes plain values
 * down to the private HomeHeader and HoldingRow composables and forwards taps to the HomeActions
 * callbacks. The hide-portfolio-value preference masks figures in both the header and each holding
 * row. A TransferMethod.icon extension at the end picks the icon shown on each quick-action tile.
 */
package com.ixverix.stocktapandroid.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.CurrencyExchange
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Nfc
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.Holding
import com.ixverix.stocktapandroid.model.Quote
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.state.AppSnapshot
import com.ixverix.stocktapandroid.ui.components.ActivityRow
import com.ixverix.stocktapandroid.ui.components.ChangeCapsule
import com.ixverix.stocktapandroid.ui.components.EmptyStateView
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.MethodTile
import com.ixverix.stocktapandroid.ui.components.SectionHeader
import com.ixverix.stocktapandroid.ui.components.SparklineView
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockLogoView
import com.ixverix.stocktapandroid.ui.components.StockTapAvatar
import com.ixverix.stocktapandroid.ui.components.graphViewModel
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme
import java.time.LocalTime

/**
 * Both flows are collected with collectAsStateWithLifecycle, so collection pauses while the
 * screen's lifecycle is below STARTED, and every new snapshot or sparkline map recomposes the
 * list.
 */
@Composable
fun HomeScreen(actions: HomeActions) {
    // The lambda builds the HomeViewModel from the value that graphViewModel hands it.
    val model: HomeViewModel = graphViewModel { HomeViewModel(it) }
    val state by model.snapshot.collectAsStateWithLifecycle()
    val sparklines by model.sparklines.collectAsStateWithLifecycle()

    // Preload sparklines for the first few holdings whenever the list changes.
    LaunchedEffect(state.holdings) {
        // The effect is keyed on the holdings list, so it reruns whenever a new list arrives. Only
        // the first eight tickers are requested: with three holdings all three are asked for, and
        // with twelve the last four get no preload.
        state.holdings.take(8).forEach { model.ensureSparkline(it.asset.ticker) }
    }

    // The refresh indicator shows only when a refresh is running and at least one load has
    // finished. The very first load therefore shows no pull-to-refresh spinner, and the holdings
    // card shows a blank placeholder instead.
    PullToRefreshBox(
        isRefreshing = state.isRefreshing && state.hasLoadedOnce,
        onRefresh = model::refresh,
    ) {
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(0.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item {
                HomeHeader(
                    snapshot = state,
                    onToggleHidden = HomeScreenToggleHidden(model),
                    onProfile = actions.onProfile,
                    onReceive = actions.onReceive,
                )
            }
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every quick action gets weight 1f, so the tiles split the row width evenly
                    // whatever the number of methods in quickActions.
                    TransferMethod.quickActions.forEach { method ->
                        MethodTile(
                            title = method.title,
                            icon = method.icon,
                            onClick = { actions.onMethod(method) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
            // The banner appears only when loading failed and there are no holdings to show. If
            // holdings from an earlier load are present, the error is not surfaced here and the
            // list stays visible.
            if (state.loadError != null && state.holdings.isEmpty()) {
                item {
                    ErrorBanner(
                        message = state.loadError.orEmpty(),
                        modifier = Modifier.padding(horizontal = 16.dp),
                        retryHint = "Pull down to try again.",
                    )
                    Spacer(Modifier.height(16.dp))
                }
            }
            item { SectionHeader("Your stock") }
            if (state.holdings.isEmpty()) {
                item {
                    StCard(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        padding = 0,
                    ) {
                        // Before the first load finishes, a fixed 120dp box keeps the card's
                        // height. This stops the "No stock yet" message from flashing up before
                        // any data has arrived.
                        if (state.hasLoadedOnce) {
                            EmptyStateView(
                                icon = Icons.Rounded.ShowChart,
                                title = "No stock yet",
                                message = "Share your code and the first shares someone sends will show up here.",
                            )
                        } else {
                            Box(modifier = Modifier.fillMaxWidth().height(120.dp))
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            } else {
                item {
                    StCard(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        padding = 0,
                    ) {
                        // All holdings render inside a single lazy item, so this card is composed
                        // as a whole rather than row by row. Each row looks up its quote and
                        // sparkline by the holding's ticker.
                        state.holdings.forEachIndexed { index, holding ->
                            HoldingRow(
                                holding = holding,
                                quote = state.quote(holding.asset.ticker),
                                sparkline = sparklines[holding.asset.ticker],
                                hidden = state.preferences.hidePortfolioValue,
                                onClick = { actions.onHolding(holding) },
                            )
                            // Dividers go only between rows: with three holdings they follow
                            // indexes 0 and 1. The 68dp start inset equals the row's 16dp padding
                            // plus the 40dp logo plus the 12dp spacer, so the line begins under
                            // the text.
                            if (index < state.holdings.lastIndex) {
                                HairlineDivider(Modifier.padding(start = 68.dp))
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
            // Only the five newest entries of state.activity are listed here. The "See all" label
            // appears only when there is at least one entry, although onAction is always passed.
            val recent = state.activity.take(5)
            item {
                SectionHeader(
                    title = "Recent activity",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    actionLabel = if (recent.isNotEmpty()) "See all" else null,
                    onAction = actions.onSeeAllActivity,
                )
                Spacer(Modifier.height(10.dp))
            }
            if (recent.isEmpty()) {
                item {
                    StCard(
                        modifier = Modifier.padding(horizontal = 16.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Rounded.CurrencyExchange,
                                contentDescription = null,
                                tint = StockTapTheme.colors.accent,
                                modifier = Modifier.size(20.dp),
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = "Your latest sends and receives will appear here.",
                                style = STType.footnote,
                                color = StockTapTheme.colors.inkSecondary,
                            )
                        }
                    }
                }
            } else {
                item {
                    StCard(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        padding = 0,
                    ) {
                        recent.forEachIndexed { index, item ->
                            ActivityRow(
                                item = item,
                                onClick = { actions.onActivity(item) },
                            )
                            if (index < recent.lastIndex) {
                                HairlineDivider(Modifier.padding(start = 68.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the profile row, the portfolio total and the day change. It reads only the snapshot it is
 * given and reports taps through the three callbacks.
 */
@Composable
private fun HomeHeader(
    snapshot: AppSnapshot,
    onToggleHidden: () -> Unit,
    onProfile: () -> Unit,
    onReceive: () -> Unit,
) {
    val colors = StockTapTheme.colors
    // The hidden flag is read once and governs both the masked total and whether the day-change
    // capsule appears.
    val hidden = snapshot.preferences.hidePortfolioValue
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onProfile),
            ) {
                StockTapAvatar(user = snapshot.currentPreview, size = 40.dp)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(greeting(), style = STType.footnote, color = colors.inkSecondary)
                // A missing current user shows an empty name instead of failing.
                Text(
                    snapshot.currentUser?.displayName.orEmpty(),
                    style = STType.headline,
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The pill shows the user's handle, and tapping it calls onReceive, not onProfile.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(colors.surface)
                    .clickable(onClick = onReceive)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(
                    text = snapshot.currentUser?.handle.orEmpty(),
                    style = STType.footnoteSemibold,
                    color = colors.accent,
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Portfolio", style = STType.subheadline, color = colors.inkSecondary)
            Spacer(Modifier.width(8.dp))
            // The icon and its content description flip with the flag, so screen readers announce
            // the action a tap will perform.
            Icon(
                imageVector = if (hidden) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                contentDescription = if (hidden) "Show balance" else "Hide balance",
                tint = colors.inkTertiary,
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onToggleHidden),
            )
        }
        Spacer(Modifier.height(2.dp))
        // When hidden, a fixed run of bullets replaces the formatted USD total, so its length no
        // longer tracks the size of the number.
        Text(
            text = if (hidden) "••••••" else MoneyFormatter.usd(snapshot.portfolioValue),
            style = STType.portfolioTotal,
            color = colors.ink,
        )

        Spacer(Modifier.height(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The change capsule needs the total to be visible and at least one holding. With no
            // holdings only the "Today" label remains.
            if (!hidden && snapshot.holdings.isNotEmpty()) {
                ChangeCapsule(fraction = snapshot.dayChangeFraction, absoluteDollars = snapshot.dayChange)
                Spacer(Modifier.width(8.dp))
            }
            Text("Today", style = STType.footnote, color = colors.inkSecondary)
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one holding as logo, name, quantity with ticker, an optional sparkline and its market
 * value. A null quote or sparkline degrades that part of the row instead of hiding the whole row.
 */
@Composable
private fun HoldingRow(
    holding: Holding,
    quote: Quote?,
    sparkline: List<Float>?,
    hidden: Boolean,
    onClick: () -> Unit,
) {
    val colors = StockTapTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockLogoView(asset = holding.asset, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                holding.asset.name,
                style = STType.subheadlineSemibold,
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${MoneyFormatter.shares(holding.quantity)} ${holding.asset.ticker}",
                style = STType.footnote,
                color = colors.inkSecondary,
            )
        }
        // A line needs at least two points, so a null, empty or single-point sparkline draws
        // nothing and drops its trailing spacer. A missing quote draws the line in the positive
        // style.
        if (sparkline != null && sparkline.size >= 2) {
            SparklineView(
                values = sparkline,
                positive = quote?.isPositive ?: true,
                modifier = Modifier
                    .width(56.dp)
                    .height(24.dp),
            )
            Spacer(Modifier.width(12.dp))
        }
        Column(horizontalAlignment = Alignment.End) {
            // Market value is computed only when a quote exists. The hidden flag wins first, then
            // a missing value falls back to an em dash: hidden gives bullets, a missing quote
            // gives "—", and otherwise the USD amount appears.
            val value = quote?.let { holding.marketValue(it.price) }
            Text(
                text = if (hidden) "••••" else value?.let { MoneyFormatter.usd(it) } ?: "—",
                style = STType.subheadlineSemibold,
                color = colors.ink,
            )
            // The percentage line appears whenever a quote exists, coloured with the accent for
            // positive quotes and danger otherwise.
            quote?.let {
                Text(
                    text = MoneyFormatter.percent(it.changeFraction),
                    style = STType.footnote,
                    color = if (it.isPositive) colors.accent else colors.danger,
                )
            }
        }
    }
}

/**
 * The greeting uses the device's local hour on each recomposition. Hours 0–4 give night, 5–11
 * morning, 12–16 afternoon and 17–23 evening. For example, 4 gives "Good night", 12 gives "Good
 * afternoon" and 17 gives "Good evening".
 */
private fun greeting(): String {
    val hour = LocalTime.now().hour
    return when {
        hour < 5 -> "Good night"
        hour < 12 -> "Good morning"
        hour < 17 -> "Good afternoon"
        else -> "Good evening"
    }
}

/**
 * The when has no else branch, so it must name every TransferMethod value. Adding a method without
 * an icon here fails to compile.
 */
val TransferMethod.icon: ImageVector
    get() = when (this) {
        TransferMethod.TAP -> Icons.Rounded.Nfc
        TransferMethod.SCAN -> Icons.Rounded.QrCodeScanner
        TransferMethod.USERNAME -> Icons.Rounded.AlternateEmail
        TransferMethod.LINK -> Icons.Rounded.Link
        // REQUEST reuses the same ShowChart icon as the empty-holdings state.
        TransferMethod.REQUEST -> Icons.Rounded.ShowChart
    }

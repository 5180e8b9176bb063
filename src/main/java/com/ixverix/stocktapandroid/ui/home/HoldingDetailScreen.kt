/*
 * Renders a single holding's detail page from the shared app state, looked up by ticker, plus
 * price history fetched separately. The holding and quote come from the lifecycle-aware app-state
 * flow and recompose whenever it emits. Chart points live in local state that a keyed effect
 * refills each time the ticker or selected range changes. Tapping a range chip writes the range,
 * which restarts that fetch. Every section tolerates a missing holding or quote by showing a dash
 * or skipping rows instead of failing.
 */
package com.ixverix.stocktapandroid.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.PricePoint
import com.ixverix.stocktapandroid.model.PriceRange
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ChangeCapsule
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.InfoRow
import com.ixverix.stocktapandroid.ui.components.LoadingStateView
import com.ixverix.stocktapandroid.ui.components.PriceChart
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockLogoView
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapChip
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/*
 * Drill into one holding: logo + live price, the price chart with a range
 * picker (fed by transfers.history()), your position (shares, market value,
 * average cost, total return, today), a persistent Send action, and an
 * about section.
 */

@Composable
fun HoldingDetailScreen(
    ticker: String,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
) {
    val graph = rememberAppGraph()
    // Collecting with the lifecycle means the screen stops observing app state while it is not at
    // least started, and resumes with the latest value.
    val state by graph.appState.state.collectAsStateWithLifecycle()
    val colors = StockTapTheme.colors

    // Either lookup may be null, for example a ticker the user does not own or one with no quote
    // yet, so everything below branches on them.
    val holding = state.holding(ticker)
    val quote = state.quote(ticker)

    // These three values are remembered across recompositions but reset if the composable leaves
    // the composition; range starts at one day.
    var range by remember { mutableStateOf(PriceRange.DAY) }
    // Null means "not loaded yet", which the chart box shows as a loading view; an empty list
    // means loaded but with nothing to draw.
    var points by remember { mutableStateOf<List<PricePoint>?>(null) }
    var chartError by remember { mutableStateOf(false) }

    // Keyed on both ticker and range, so changing either cancels any running fetch and starts a
    // new one.
    LaunchedEffect(ticker, range) {
        // Clearing first makes the chart fall back to the loading view instead of briefly showing
        // the previous range's line.
        points = null
        chartError = false
        // Any exception from the history call sets the error flag, which the chart box turns into
        // the unavailable message; points stay null.
        try { points = graph.transfers.history(ticker, range) }
        catch (_: Exception) { chartError = true }
    }

    // The top bar title falls back to the bare ticker when the holding or its asset is unknown.
    ScreenScaffold(
        topBar = {
            StockTapTopBar(
                title = holding?.asset?.name ?: ticker,
                subtitle = ticker,
                onBack = onBack,
            )
        },
        bottomBar = {
            if (holding != null) {
                // The Send action appears only when the holding exists, and it passes the ticker
                // back to the caller.
                BottomActionBar {
                    StockTapButton(
                        text = "Send $ticker",
                        onClick = { onSend(ticker) },
                    )
                }
            }
        },
    ) { modifier ->
        Column(
            modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(8.dp))

            // Hero: logo + live price + change.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No logo is drawn without an asset, but the 14 dp spacer after it still indents
                // the price.
                holding?.asset?.let { StockLogoView(asset = it, size = 48.dp) }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = quote?.let { MoneyFormatter.usd(it.price) } ?: "—",
                        color = colors.ink, style = STType.displayAmount,
                    )
                    // The change capsule needs a quote, so the price shows a dash with no capsule
                    // until one arrives.
                    if (quote != null) {
                        Spacer(Modifier.height(4.dp))
                        ChangeCapsule(
                            fraction = quote.changeFraction,
                            absoluteDollars = quote.change,
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Price chart card.
            StCard {
                // Null points become an empty list here; whether the chart is still loading is
                // read from points itself below.
                val values = points?.map { it.price.toFloat() } ?: emptyList()
                // Line colour follows the loaded series when there are at least two values, e.g.
                // [10.0, 12.0] gives 12 ≥ 10, so positive. Otherwise it falls back to the quote's
                // direction, then to positive.
                val positive = when {
                    values.size >= 2 -> values.last() >= values.first()
                    quote != null -> quote.isPositive
                    else -> true
                }
                // Previous close is used as a baseline only for the one-day range, since it
                // compares with today's prices.
                val reference = if (range == PriceRange.DAY) {
                    quote?.previousClose?.toFloat()
                } else null

                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Cases are checked in order: loading, a drawable series, then the message. An
                    // error, or a series of zero or one point, ends in the message.
                    when {
                        points == null && !chartError ->
                            LoadingStateView(message = "Loading prices…")
                        !chartError && values.size >= 2 ->
                            PriceChart(
                                values = values,
                                referenceLine = reference,
                                positive = positive,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(180.dp),
                            )
                        else ->
                            Text(
                                "Price history isn't available right now.",
                                color = colors.inkSecondary, style = STType.footnote,
                            )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Range picker.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip is shown for each range value, labelled by its wire string; a tap
                    // only writes range, and the keyed effect does the refetch.
                    PriceRange.entries.forEach { option ->
                        StockTapChip(
                            label = option.wire,
                            selected = option == range,
                            onClick = { range = option },
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Your position.
            if (holding != null) {
                // Market value depends on a live price, so it stays null without a quote.
                val market = quote?.let { holding.marketValue(it.price) }
                val avg = holding.averageCost
                // Cost basis is average cost times quantity, rounded half-even to cents: 10.005 ×
                // 3 = 30.015 becomes 30.02.
                val costBasis = avg?.multiply(holding.quantity)?.setScale(2, java.math.RoundingMode.HALF_EVEN)
                // Gain exists only when both market value and cost basis are known.
                val gain = if (market != null && costBasis != null) market.subtract(costBasis) else null

                StCard(padding = 0) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        InfoRow(
                            label = "Your position",
                            value = "${MoneyFormatter.shares(holding.quantity)} shares",
                        )
                        HairlineDivider()
                        InfoRow(
                            label = "Market value",
                            value = market?.let { MoneyFormatter.usd(it) } ?: "—",
                        )
                        if (avg != null) {
                            HairlineDivider()
                            InfoRow(
                                label = "Average cost",
                                value = MoneyFormatter.usd(avg),
                            )
                        }
                        // Requiring a positive cost basis keeps the division below from dividing
                        // by zero, which throws for decimals, and skips meaningless negative
                        // bases.
                        if (gain != null && costBasis != null && costBasis.signum() > 0) {
                            HairlineDivider()
                            // The return fraction is kept to four places, so a 5.00 gain on a
                            // 20.00 basis gives 0.2500 for the percent formatter.
                            val pct = gain.divide(costBasis, 4, java.math.RoundingMode.HALF_EVEN)
                            InfoRow(
                                label = "Total return",
                                value = "${MoneyFormatter.signedUsd(gain)} · ${MoneyFormatter.percent(pct)}",
                                valueColor = if (gain.signum() >= 0) colors.accent else colors.danger,
                            )
                        }
                        // The Today row is coloured by the quote's direction rather than by the
                        // sign of the holding's own day change.
                        if (quote != null) {
                            HairlineDivider()
                            InfoRow(
                                label = "Today",
                                value = MoneyFormatter.signedUsd(holding.dayChange(quote)),
                                valueColor = if (quote.isPositive) colors.accent else colors.danger,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // About.
            val asset = holding?.asset
            // The About card is skipped when there is no holding or when its description is blank,
            // so an empty card is never shown.
            if (asset != null && asset.description.isNotBlank()) {
                StCard {
                    Text("About ${asset.name}", color = colors.ink, style = STType.headline)
                    Spacer(Modifier.height(6.dp))
                    Text(asset.description, color = colors.inkSecondary, style = STType.subheadline)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "${asset.kind.label} · ${asset.ticker}",
                        color = colors.inkTertiary, style = STType.caption,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

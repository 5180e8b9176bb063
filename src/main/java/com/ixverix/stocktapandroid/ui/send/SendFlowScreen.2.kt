package com.ixverix.stocktapandroid.ui.send

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.ui.components.EmptyStateView
import com.ixverix.stocktapandroid.ui.components.LoadingStateView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.onboarding.fieldColors
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

// Choose-stock step of the send flow: a top bar, a search field, and a lazily
// built list of stocks or an empty-state message.
@Composable
private fun ChooseStockStep(
    state: SendUiState,
    model: SendViewModel,
    list: List<Asset>,
    onBack: () -> Unit,
) {
    val colors = StockTapTheme.colors
    // Collecting with lifecycle awareness means the unit counts update while the screen is visible
    // and stop being collected when it is not.
    val appState by rememberAppGraph().appState.state.collectAsStateWithLifecycle()
    val needle = state.assetQuery.trim()
    // Requests can pick from all stocks; sends only from the user's holdings.
    val displayed: List<Asset> = if (state.isRequest) {
        // The search needle is not applied here, so in request mode the rows depend only on
        // whatever state.assets holds; the filter below covers sends alone.
        state.assets
    } else {
        // A blank or whitespace-only query keeps every holding, because needle is trimmed first;
        // matching is case-insensitive on either ticker or name.
        list.filter {
            needle.isEmpty() ||
                it.ticker.contains(needle, ignoreCase = true) ||
                it.name.contains(needle, ignoreCase = true)
        }
    }

    ScreenScaffold(
        topBar = {
            StockTapTopBar(
                title = if (state.isRequest) "Request which stock?" else "Send which stock?",
                onBack = onBack,
            )
        },
    ) { modifier ->
        Column(modifier = modifier) {
            OutlinedTextField(
                value = state.assetQuery,
                onValueChange = model::updateAssetQuery,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                singleLine = true,
                placeholder = {
                    Text("Search by name or ticker", color = colors.inkTertiary, style = STType.body)
                },
                leadingIcon = {
                    Icon(Icons.Rounded.Search, contentDescription = null, tint = colors.inkTertiary)
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    imeAction = ImeAction.Search,
                ),
                textStyle = STType.body.copy(color = colors.ink),
                shape = STShapes.control,
                colors = fieldColors(),
            )

            Spacer(Modifier.height(16.dp))

            if (displayed.isEmpty()) {
                // The loading view shows only while the displayed list is empty, so a filtered
                // list that already has rows stays visible during a reload.
                if (state.isLoadingAssets) {
                    LoadingStateView("Loading stocks…")
                } else {
                    EmptyStateView(
                        icon = Icons.Rounded.ShowChart,
                        title = if (state.isRequest || list.isNotEmpty()) "No matches" else "Nothing to send yet",
                        message = if (state.isRequest || list.isNotEmpty()) {
                            "Try another name or ticker."
                        } else {
                            "Once someone sends you stock, you can pass it on from here."
                        },
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item {
                        Text(
                            text = if (state.isRequest) "ALL STOCKS" else "YOUR HOLDINGS",
                            style = STType.caption,
                            color = colors.inkTertiary,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                        )
                    }
                    // All rows sit inside one card within a single lazy item, so the whole list is
                    // composed at once rather than row by row as it scrolls.
                    item {
                        StCard(Modifier.padding(horizontal = 16.dp), 0) {
                            val cardColors = StockTapTheme.colors
                            displayed.forEachIndexed { index, asset ->
                                val units = asset.id?.let { appState.totalUnits(it) } ?: 0.0
                                // Dividers go only between rows, so n assets draw n - 1 lines.
                                if (index > 0) HorizontalDivider(color = cardColors.hairline)
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { model.selectAsset(asset) }
                                        .padding(horizontal = 20.dp, vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The weight lets the name column take the leftover width, so
                                    // a long name ellipsizes instead of pushing the units and
                                    // chevron off the row.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(asset.name, style = STType.body, color = cardColors.ink,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Spacer(Modifier.height(2.dp))
                                        Text(asset.ticker, style = STType.caption, color = cardColors.inkTertiary)
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        // The raw Double is printed as is, for example 3.0 or 0.5,
                                        // with no rounding or unit label.
                                        Text(
                                            units.toString(),
                                            style = STType.caption,
                                            color = cardColors.inkSecondary,
                                        )
                                        Spacer(Modifier.height(4.dp))
                                        Icon(
                                            imageVector = Icons.Rounded.ChevronRight,
                                            contentDescription = null,
                                            tint = cardColors.inkTertiary,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                }
                            }
                        }
                        // The bottom spacer lives in the same item as the card, so it scrolls with
                        // the list and leaves room after the last row.
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }
}

package com.ixverix.stocktapandroid.ui.send

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.NumericKeypad
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StockRow
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

@Composable
private fun ColumnScope.ChooseStockStepList(
    searchResults: List<Asset>,
    model: SendViewModel,
    appState: State<AppSnapshot>,
) {
    searchResults.forEachIndexed { index, asset ->
        val quote = appState.value.quote(asset.ticker)
        val holding = appState.value.holding(asset.ticker)
        StockRow(
            asset = asset,
            marketData = quote,
            holding = holding,
            onClick = { model.chooseAsset(asset) },
            showsChevron = true,
        )
        // Dividers go only between rows, so a list of one row or the last row gets none; an empty
        // list draws nothing.
        if (index < searchResults.lastIndex) {
            // The 68dp start inset keeps the hairline clear of the row's leading area.
            HairlineDivider(modifier = Modifier.padding(start = 68.dp))
        }
    }
}

@Composable
private fun AmountStep(
    state: SendUiState,
    model: SendViewModel,
    onBack: () -> Unit,
) {
    val colors = StockTapTheme.colors
    // With no asset chosen this step renders nothing at all, not even the top bar, so the amount
    // screen only appears once an asset is set.
    val asset = state.asset ?: return
    val isUsdMode = state.entry.mode == AmountMode.USD

    ScreenScaffold(
        topBar = {
            StockTapTopBar(
                title = if (state.isRequest) "Request ${asset.ticker}" else "Send ${asset.ticker}",
                onBack = onBack,
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp),
            ) {
                NumericKeypad(model::tap)
                Spacer(Modifier.height(12.dp))
                // Continue stays disabled until the state allows leaving the amount step.
                StockTapButton(
                    title = "Continue",
                    action = model::moveAmountToReview,
                    enabled = state.canContinueFromAmount,
                )
            }
        },
    ) { padding ->
        AmountStepBody(isUsdMode, state, colors, asset, model, padding)
    }
}

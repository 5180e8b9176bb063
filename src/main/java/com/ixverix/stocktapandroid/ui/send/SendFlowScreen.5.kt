package com.ixverix.stocktapandroid.ui.send

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme
import java.math.BigDecimal

/**
 * The method-choice step of the send flow, showing the amount being sent above the list of
 * transfer methods.
 */
@Composable
private fun MethodStep(state: SendUiState, viewModel: SendViewModel, onBack: () -> Unit) {
    val colors = StockTapTheme.colors
    // Without a selected asset the step renders nothing, so the scaffold and method list only
    // appear once an asset is chosen.
    val asset = state.asset ?: return
    // A missing USD value shows as zero rather than blocking the header; the share count below
    // falls back the same way.
    val usd = state.usdValue ?: BigDecimal.ZERO
    ScreenScaffold(
        topBar = { StockTapTopBar(title = "How do you want to send?", onBack = onBack) },
    ) { modifier ->
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            Text(
                MoneyFormatter.usd(usd) + " of " + asset.ticker + " \u00b7 " +
                    MoneyFormatter.shares(state.shareValue ?: BigDecimal.ZERO) + " shares",
                style = STType.subheadline,
                color = colors.inkSecondary,
            )
            Spacer(Modifier.height(16.dp))
            // Zero padding lets the rows and the dividers between them run to the card's edges.
            StCard(padding = 0) {
                // Every quick-action method gets one row, and tapping a row passes that method to
                // the view model.
                TransferMethod.quickActions.forEachIndexed { index, method ->
                    MethodRow(method) { viewModel.chooseMethod(method) }
                    // Divider between rows, inset past the row icon; none after the last row.
                    if (index < TransferMethod.quickActions.lastIndex) {
                        HairlineDivider(Modifier.padding(start = 66.dp))
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

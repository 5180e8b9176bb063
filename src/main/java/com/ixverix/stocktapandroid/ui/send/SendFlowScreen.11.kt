package com.ixverix.stocktapandroid.ui.send

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.SuccessCheck
import com.ixverix.stocktapandroid.ui.components.TransferReceiptView
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

@Composable
private fun SuccessStep(
    state: SendUiState,
    model: SendViewModel,
    viewerId: String,
    onClose: () -> Unit,
) {
    val colors = StockTapTheme.colors
    val transfer = state.transfer
    // System back behaves like "Done".
    BackHandler { onClose() }
    ScreenScaffold(
        bottomBar = {
            BottomActionBar {
                Column {
                    // Primary: Done. Secondary: Send again.
                    StockTapButton("Done", onClose)
                    Spacer(Modifier.height(10.dp))
                    StockTapButton("Send again", model::sendAnother, style = ButtonStyle.SECONDARY)
                }
            }
        },
    ) { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            SuccessCheck(size = 88.dp)
            Spacer(Modifier.height(20.dp))
            Text("Sent", color = colors.ink, style = STType.largeTitle)
            if (transfer != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    MoneyFormatter.usd(transfer.usdValue) + " of " + transfer.asset.ticker +
                        " is on its way to " + transfer.recipient.handle + ".",
                    color = colors.inkSecondary,
                    style = STType.subheadline,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                TransferReceiptView(transfer, viewerId)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

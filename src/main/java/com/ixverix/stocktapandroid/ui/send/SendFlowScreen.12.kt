package com.ixverix.stocktapandroid.ui.send

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.core.util.DateFormatting
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.ui.activity.shareText
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.QrCodeView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.SuccessCheck
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

// region Link ready

@Composable
private fun LinkReadyStep(
    link: StockLink?,
    onClose: () -> Unit,
) {
    val colors = StockTapTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // System back leaves the flow the same way as the top bar's close action.
    BackHandler { onClose() }
    ScreenScaffold(
        topBar = {
            StockTapTopBar(
                title = "StockLink ready",
                onClose = onClose,
            )
        },
        bottomBar = {
            if (link != null) {
                // Both actions read the link captured here, so they are only offered once a link
                // exists; nothing here can act on a missing one.
                BottomActionBar {
                    Column {
                        StockTapButton(
                            text = "Share link",
                            leadingIcon = Icons.Rounded.IosShare,
                            onClick = { context.shareText(link.shareText) },
                        )
                        // Keeps the primary and secondary buttons visibly separate within the
                        // bottom bar.
                        Spacer(Modifier.height(10.dp))
                        StockTapButton(
                            text = "Copy link",
                            style = ButtonStyle.SECONDARY,
                            leadingIcon = Icons.Rounded.ContentCopy,
                            onClick = {
                                clipboard.setText(AnnotatedString(link.url))
                            },
                        )
                    }
                }
            }
        },
    ) { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null link renders an empty body and the bottom bar above drops both buttons, so
            // the screen shows only the top bar and close still works.
            link?.let {
                Spacer(Modifier.height(16.dp))
                SuccessCheck(size = 64.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "${MoneyFormatter.usd(it.usdValueAtCreation)} of ${it.asset.ticker}",
                    style = STType.title,
                    color = colors.ink,
                )
                // The value line above uses the value at creation, so it stays fixed for this link
                // even if the price moves; the share count is the amount actually held.
                Text(
                    text = "${MoneyFormatter.shares(it.shares)} shares held in escrow until claimed",
                    style = STType.footnote,
                    color = colors.inkSecondary,
                )
                Spacer(Modifier.height(20.dp))
                // The QR code and the text below encode the same url that Copy link puts on the
                // clipboard, so scanning, copying and reading all give one address.
                QrCodeView(content = it.url, size = 220.dp)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = it.url,
                    style = STType.mono,
                    color = colors.inkSecondary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                // Expiry is shown in full date form so the recipient window is clear before the
                // link is sent.
                Text(
                    text = "Expires ${DateFormatting.full(it.expiresAt)}. " +
                        "Cancel any time from Activity to get the shares back.",
                    style = STType.caption,
                    color = colors.inkTertiary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// endregion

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
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockRequest
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.QrCodeView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StockLogoView
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/**
 * Shows a freshly created receive link as a QR code, raw URL and share/copy actions. A null link
 * renders only the top bar, with an empty body and no bottom bar, so the close action stays
 * reachable.
 */
@Composable
private fun LinkReadyStep(link: StockLink?, onClose: () -> Unit) {
    val colors = StockTapTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Back is routed to onClose so the system back gesture leaves the flow the same way as the
    // top-bar button, instead of popping to an earlier step.
    BackHandler { onClose() }
    ScreenScaffold(
        topBar = { StockTapTopBar(title = "Link ready", onLeadingTap = onClose) },
        bottomBar = {
            link?.let {
                BottomActionBar {
                    Column {
                        // The share subject names the asset symbol, while the shared text is the
                        // bare URL so the receiver gets a tappable link.
                        StockTapButton("Share link", onClick = { shareText(context, "Receive ${it.asset.symbol}", it.url) }, leadingIcon = Icons.Rounded.IosShare)
                        Spacer(Modifier.height(10.dp))
                        // Copies the plain URL, the same string encoded in the QR code and shown
                        // below it, so all three always match.
                        StockTapButton("Copy link", onClick = { clipboard.setText(AnnotatedString(it.url)) }, style = ButtonStyle.SECONDARY, leadingIcon = Icons.Rounded.ContentCopy)
                    }
                }
            }
        },
    ) { modifier ->
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Every body element sits inside this block, so a null link leaves the scroll area
            // blank rather than showing placeholder values.
            link?.let {
                Spacer(Modifier.height(16.dp))
                StockLogoView(it.asset, size = 56.dp)
                Spacer(Modifier.height(12.dp))
                Text("Receiving ${it.asset.symbol}", color = colors.ink, textAlign = TextAlign.Center, style = STType.title)
                Text(it.asset.name, color = colors.inkSecondary, style = STType.footnote)
                Spacer(Modifier.height(20.dp))
                QrCodeView(content = it.url, size = 220.dp)
                Spacer(Modifier.height(12.dp))
                Text(it.url, color = colors.inkSecondary, textAlign = TextAlign.Center, style = STType.mono)
                Spacer(Modifier.height(8.dp))
                // The expiry is shown with the full date format, so the sender knows how long the
                // link stays usable.
                Text("Send stock to this link. It auto-expires ${DateFormatting.full(it.expiresAt)}.",
                    color = colors.inkTertiary, textAlign = TextAlign.Center, style = STType.caption)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Same layout as LinkReadyStep, but for a payment request. The headline and share subject use
 * amountText rather than the symbol, and the same null rules apply.
 */
@Composable
private fun RequestReadyStep(request: StockRequest?, onClose: () -> Unit) {
    val colors = StockTapTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Intercepts system back so it runs onClose rather than returning to the form that built the
    // request.
    BackHandler { onClose() }
    ScreenScaffold(
        topBar = { StockTapTopBar(title = "Request ready", onLeadingTap = onClose) },
        bottomBar = {
            request?.let {
                BottomActionBar {
                    Column {
                        // The share subject carries the requested amount, so the recipient sees
                        // what is asked before opening the URL.
                        StockTapButton("Share request", onClick = { shareText(context, "Request ${it.amountText}", it.url) }, leadingIcon = Icons.Rounded.IosShare)
                        Spacer(Modifier.height(10.dp))
                        StockTapButton("Copy link", onClick = { clipboard.setText(AnnotatedString(it.url)) }, style = ButtonStyle.SECONDARY, leadingIcon = Icons.Rounded.ContentCopy)
                    }
                }
            }
        },
    ) { modifier ->
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            request?.let {
                Spacer(Modifier.height(16.dp))
                StockLogoView(it.asset, size = 56.dp)
                Spacer(Modifier.height(12.dp))
                Text("Requesting ${it.amountText}", color = colors.ink, textAlign = TextAlign.Center, style = STType.title)
                Text("of ${it.asset.name}", color = colors.inkSecondary, style = STType.footnote)
                Spacer(Modifier.height(20.dp))
                QrCodeView(content = it.url, size = 220.dp)
                Spacer(Modifier.height(12.dp))
                Text(it.url, color = colors.inkSecondary, textAlign = TextAlign.Center, style = STType.mono)
                Spacer(Modifier.height(8.dp))
                Text("Whoever opens this can pay it from their holdings. It expires ${DateFormatting.full(it.expiresAt)}.",
                    color = colors.inkTertiary, textAlign = TextAlign.Center, style = STType.caption)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/*
 * Shows the signed-in user's receive details from app state obtained through rememberAppGraph. The
 * state flow is collected into a snapshot, and its current preview supplies the name, handle,
 * avatar and profile link. A profile card shows a QR code and a copyable link, an NFC card reports
 * whether tap-to-receive works, and the bottom bar offers sharing and requesting. The NFC card's
 * tint and wording come from card-emulation support and NFC availability, both read from
 * graph.nfc. Sharing, copying and the QR code all use the same full profileUrl.
 */
package com.ixverix.stocktapandroid.ui.receive

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Nfc
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixverix.stocktapandroid.core.nfc.NfcAvailability
import com.ixverix.stocktapandroid.ui.activity.shareText
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.QrCodeView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockTapAvatar
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/**
 * Receive — shows the user's QR code and profile link, and whether this phone
 * can be tapped over NFC as another way to receive.
 */
@Composable
fun ReceiveScreen(onBack: () -> Unit, onRequest: () -> Unit) {
    val graph = rememberAppGraph()
    // collectAsStateWithLifecycle gathers values only while the lifecycle is active enough, and
    // each new snapshot recomposes the screen.
    val snapshot by graph.appState.state.collectAsStateWithLifecycle()
    val colors = StockTapTheme.colors
    // Both composition locals are captured here because the onClick lambdas below are not
    // composable and cannot read .current themselves.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // While there is no current preview the composable emits nothing at all, not even the top bar
    // or back button, and it draws again once the snapshot supplies one.
    val me = snapshot.currentPreview ?: return

    // Both NFC values are read during composition, so the card reflects them as of the latest
    // recomposition.
    val availability = graph.nfc.availability
    // True only when both conditions hold; a phone that supports card emulation but has NFC
    // switched off gives false.
    val inboundAdvertised = graph.nfc.supportsCardEmulation &&
        availability == NfcAvailability.AVAILABLE

    ScreenScaffold(
        topBar = {
            StockTapTopBar(title = "Receive", onBack = onBack)
        },
        bottomBar = {
            BottomActionBar {
                Column {
                    // The shared message embeds the full profileUrl with its scheme, unlike the
                    // trimmed text shown in the card.
                    StockTapButton(
                        text = "Share my code",
                        leadingIcon = Icons.Rounded.IosShare,
                        onClick = {
                            shareText(context, "Send me stock on StockTap: ${me.profileUrl}")
                        },
                    )
                    Spacer(Modifier.height(10.dp))
                    // This button does not navigate itself; it only calls the onRequest callback
                    // supplied by the caller.
                    StockTapButton(
                        text = "Request a specific stock",
                        style = ButtonStyle.SECONDARY,
                        onClick = onRequest,
                    )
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
            Spacer(Modifier.height(8.dp))

            StCard {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StockTapAvatar(me, size = 56.dp)
                    Spacer(Modifier.height(10.dp))
                    Text(me.displayName, color = colors.ink, style = STType.headline)
                    Text(me.handle, color = colors.accent, style = STType.subheadline)
                    Spacer(Modifier.height(20.dp))
                    // The QR code encodes the untrimmed profileUrl, so scanning it yields the same
                    // link that is shared and copied.
                    QrCodeView(
                        text = me.profileUrl,
                        size = 236.dp,
                    )
                    Spacer(Modifier.height(14.dp))
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            me.profileUrl.removePrefix("https://"),
                            modifier = Modifier.weight(1f),
                            color = colors.inkSecondary,
                            style = STType.mono,
                        )
                        Spacer(Modifier.width(8.dp))
                        // clip comes before clickable so the ripple stays circular, and the
                        // padding sits inside the clickable area. The copy writes the full
                        // profileUrl, not the trimmed display text.
                        Icon(
                            Icons.Rounded.ContentCopy,
                            contentDescription = "Copy link",
                            tint = colors.accent,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable { clipboard.setText(AnnotatedString(me.profileUrl)) }
                                .padding(4.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            StCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is decorative; the text beside it carries the status.
                    Icon(
                        Icons.Rounded.Nfc,
                        contentDescription = null,
                        tint = if (inboundAdvertised) colors.accent else colors.inkTertiary,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            if (inboundAdvertised) "Tap to receive is on" else "Tap to receive",
                            color = colors.ink,
                            style = STType.subheadlineSemibold,
                        )
                        // Branches are checked in order: supported and AVAILABLE gives the first
                        // message; supported and DISABLED gives the second; any other case gives
                        // the last, including supported with any other availability state and
                        // every phone without card emulation.
                        Text(
                            when {
                                inboundAdvertised ->
                                    "Keep this phone unlocked and let a friend hold their phone against its back. Their StockTap picks you up like a tag."
                                // Turning NFC on helps only a phone that has card emulation.
                                availability == NfcAvailability.DISABLED && graph.nfc.supportsCardEmulation ->
                                    "Turn on NFC in Settings so friends can tap their phone to yours."
                                else ->
                                    "This phone can't present itself over NFC — share your code instead."
                            },
                            color = colors.inkSecondary,
                            style = STType.footnote,
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // The footer note appears regardless of NFC state.
            Text(
                "Anyone with your code can send you stock. Nobody can take anything from your account with it.",
                color = colors.inkTertiary,
                style = STType.caption,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

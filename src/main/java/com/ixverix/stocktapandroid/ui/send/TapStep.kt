/*
 * Renders the tap handoff screen of the send flow for one asset, picking both the body content and
 * the bottom buttons from the current TapPhase in SendUiState. The composable only reads state.
 * Actions go back out through SendViewModel.startTap for a retry or through the onBack callback. A
 * remembered showCode flag switches the Searching phase between the NFC tap prompt and a QR code
 * with a share-link button. The body and the bottom bar both read that flag, so they always show
 * the same mode.
 */
package com.ixverix.stocktapandroid.ui.send

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.ui.activity.shareText
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ContactlessGlyph
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.PulseRings
import com.ixverix.stocktapandroid.ui.components.ProgressRing
import com.ixverix.stocktapandroid.ui.components.QrCodeView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme
import java.math.BigDecimal

/**
 * Tap-to-send handoff screen. While searching it shows the NFC tap prompt,
 * with an optional session QR code and shareable session link as a fallback.
 */
@Composable
fun TapStep(state: SendUiState, viewModel: SendViewModel, onBack: () -> Unit) {
    val colors = StockTapTheme.colors
    val context = LocalContext.current
    // With no asset selected the function returns before composing anything, so not even the
    // scaffold or top bar appears.
    val asset = state.asset ?: return
    // A missing USD value is shown as zero rather than hiding the amount, for example "$0.00 of"
    // the ticker, depending on MoneyFormatter.
    val value = state.usdValue ?: BigDecimal.ZERO
    // Copied into a local val so the is-checks in both when blocks can smart-cast it and read
    // intent, retryable, recipient and the other phase-specific fields.
    val phase = state.tap
    // Nothing here resets this flag when the phase changes, so its value carries over between
    // phases for as long as TapStep stays in composition.
    var showCode by remember { mutableStateOf(false) }

    ScreenScaffold(
        topBar = { StockTapTopBar("Tap to send", onBack = onBack) },
        bottomBar = {
            BottomActionBar {
                Column {
                    // Searching gets the code toggle, Failed gets retry and back options, and
                    // every other phase falls through to a single Cancel button that calls onBack.
                    when (phase) {
                        is TapPhase.Searching -> {
                            StockTapButton(
                                text = if (showCode) "Hide code" else "Show a code instead",
                                onClick = { showCode = !showCode },
                                style = ButtonStyle.SECONDARY,
                            )
                            // The share button appears only in code mode, next to the QR code that
                            // encodes the same session URL.
                            if (showCode) {
                                Spacer(Modifier.height(10.dp))
                                // The share message uses the compact USD format, while the title
                                // below uses the full format, and it ends with
                                // phase.intent.sessionUrl so the link matches the QR code.
                                StockTapButton(
                                    text = "Share session link",
                                    onClick = {
                                        shareText(
                                            context,
                                            "Open this on your phone to receive ${MoneyFormatter.usdCompact(value)} of ${asset.ticker} on StockTap: ${phase.intent.sessionUrl}",
                                        )
                                    },
                                    style = ButtonStyle.SECONDARY,
                                    leadingIcon = Icons.Rounded.IosShare,
                                )
                            }
                        }
                        is TapPhase.Failed -> {
                            // Non-retryable failures offer only "Choose another way". A retry goes
                            // back through viewModel.startTap rather than any local state.
                            if (phase.retryable) {
                                StockTapButton(
                                    text = "Try again",
                                    onClick = viewModel::startTap,
                                    leadingIcon = Icons.Rounded.Refresh,
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            StockTapButton(text = "Choose another way", onClick = onBack, style = ButtonStyle.SECONDARY)
                        }
                        else ->
                            StockTapButton(text = "Cancel", onClick = onBack, style = ButtonStyle.SECONDARY)
                    }
                }
            }
        },
    ) { contentModifier ->
        Column(
            modifier = contentModifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            // The title always shows the asset ticker and the full USD amount, whatever the phase.
            Text(
                "${MoneyFormatter.usd(value)} of ${asset.ticker}",
                style = STType.title, color = colors.ink,
            )
            // A missing share value is formatted as zero shares instead of being omitted.
            Text(
                "${MoneyFormatter.shares(state.shareValue ?: BigDecimal.ZERO)} shares",
                style = STType.footnote, color = colors.inkSecondary,
            )
            Spacer(Modifier.height(32.dp))

            when (phase) {
                // Idle and Preparing share the same spinner and price-locking message, so the user
                // sees no difference between them.
                TapPhase.Idle, TapPhase.Preparing -> {
                    ProgressRing(72.dp)
                    Spacer(Modifier.height(20.dp))
                    Text("Locking the price…", style = STType.headline, color = colors.ink)
                    Text(
                        "Creating a two-minute transfer window.",
                        style = STType.subheadline, color = colors.inkSecondary,
                        textAlign = TextAlign.Center,
                    )
                }

                is TapPhase.Searching -> {
                    // In code mode the QR code replaces the contactless graphic and its NFC
                    // instructions entirely, including any nfcHint.
                    if (showCode) {
                        QrCodeView(text = phase.intent.sessionUrl, size = 220.dp)
                        Spacer(Modifier.height(16.dp))
                        Text("Have them scan this", style = STType.headline, color = colors.ink)
                        Text(
                            "In StockTap: Home → Scan. The transfer pairs the moment they scan.",
                            style = STType.subheadline, color = colors.inkSecondary,
                            textAlign = TextAlign.Center,
                        )
                    } else {
                        Box(contentAlignment = Alignment.Center) {
                            // The pulse rings are drawn only while NFC is active. The glyph is
                            // drawn after them in the same centered Box, so it sits on top.
                            if (phase.nfcActive) PulseRings(size = 220.dp)
                            ContactlessGlyph(size = 140.dp, active = phase.nfcActive)
                        }
                        Spacer(Modifier.height(20.dp))
                        // Both the headline and the instructions below switch on nfcActive,
                        // telling the user to tap when NFC is on and to use the code when it is
                        // not.
                        Text(
                            if (phase.nfcActive) "Hold phones together" else "Waiting for them to scan",
                            style = STType.headline, color = colors.ink,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            if (phase.nfcActive) {
                                "Touch the top of this phone to the back of theirs. " +
                                    "StockTap needs to be installed on their phone — it doesn't need to be open."
                            } else {
                                "Show them the code below, or turn on NFC to tap."
                            },
                            style = STType.subheadline, color = colors.inkSecondary,
                            textAlign = TextAlign.Center,
                        )
                        // The hint line and its spacer appear only when nfcHint is non-null, and
                        // the hint is drawn in the warning color.
                        phase.nfcHint?.let {
                            Spacer(Modifier.height(12.dp))
                            Text(it, style = STType.footnote, color = colors.warning, textAlign = TextAlign.Center)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // The countdown shows in both code mode and NFC mode. The color switches at
                    // strictly under 20 seconds, so 20s stays tertiary and 19s turns warning. It
                    // is hidden when secondsLeft is null.
                    state.secondsLeft?.let {
                        Text(
                            "Price locked for ${it}s",
                            style = STType.footnoteSemibold,
                            color = if (it < 20) colors.warning else colors.inkTertiary,
                        )
                    }
                }

                is TapPhase.Paired -> {
                    // Paired reuses the progress ring and names the recipient by handle while the
                    // transfer continues.
                    ProgressRing(72.dp)
                    Spacer(Modifier.height(20.dp))
                    Text("Paired with ${phase.recipient.handle}", style = STType.headline, color = colors.ink)
                }

                is TapPhase.Failed -> {
                    // The fixed 140dp box matches the glyph size, so the failure layout keeps the
                    // same footprint as the inactive contactless graphic.
                    Box(modifier = Modifier.size(140.dp), contentAlignment = Alignment.Center) {
                        ContactlessGlyph(size = 140.dp, active = false)
                    }
                    Spacer(Modifier.height(20.dp))
                    // The banner takes both the message and the recovery value from the Failed
                    // phase. The bottom bar supplies the retry and back buttons separately.
                    ErrorBanner(message = phase.message, modifier = Modifier.fillMaxWidth(), recovery = phase.recovery)
                }
            }
            // Trailing space inside the scrolling column, so the last item is not flush against
            // the bottom bar.
            Spacer(Modifier.height(24.dp))
        }
    }
}

package com.ixverix.stocktapandroid.ui.send

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.InfoRow
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockLogoView
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.onboarding.fieldColors
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

import java.math.BigDecimal

// Review step of a transfer: the summary card, the note field, the error banner
// and the bottom action area.
@Composable
private fun ReviewStep(state: SendUiState, model: SendViewModel, onBack: () -> Unit) {
    val colors = StockTapTheme.colors
    val graph = rememberAppGraph()
    // Without an asset nothing is drawn at all, not even the top bar or the bottom actions.
    val asset = state.asset ?: return
    // Missing amounts fall back to zero so the header, the shares line and the
    // device-authentication check still get a value.
    val usd = state.usdValue ?: BigDecimal.ZERO
    val shares = state.shareValue ?: BigDecimal.ZERO
    val policy = graph.appState.snapshot.authorizationPolicy
    // The biometric hint shows only for sends that will prompt for device
    // authentication; requests never do.
    val biometric = !state.isRequest && graph.authorizer
        .willPromptForDeviceAuthentication(usd, policy)
    // The title uses the same precedence as the button label: request first, then LINK, then any
    // other method.
    val title = when {
        state.isRequest -> "Review request"
        state.method == TransferMethod.LINK -> "Review StockLink"
        else -> "Review"
    }
    // A TAP send with no intent but an error counts as ambiguous: the primary action becomes "Tap
    // again" (tapTransfer) instead of send, and the biometric hint is hidden.
    val ambiguous = state.method == TransferMethod.TAP && state.intent == null && state.error != null
    ScreenScaffold(
        topBar = { StockTapTopBar(title, onBack = onBack) },
        bottomBar = {
            BottomActionBar(modifier = Modifier.imePadding()) {
                Column {
                    if (ambiguous) {
                        StockTapButton(title = "Tap again", onClick = model::tapTransfer)
                    } else {
                        StockTapButton(
                            title = when {
                                state.isRequest -> "Create request"
                                state.method == TransferMethod.LINK -> "Create StockLink"
                                else -> "Confirm and send"
                            },
                            onClick = model::send,
                            isLoading = state.isBusy
                        )
                    }
                    // The hint follows the button shown: it only accompanies "Confirm and send" or
                    // its siblings, never "Tap again".
                    if (biometric && !ambiguous) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "You'll confirm with ${graph.biometrics.methodLabel.lowercase()}.",
                            style = STType.caption, color = colors.inkTertiary,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    ) { modifier ->
        Column(
            modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(8.dp))
            StockLogoView(asset, size = 56.dp)
            Spacer(Modifier.height(12.dp))
            Text(MoneyFormatter.usd(usd), style = STType.displayAmount, color = colors.ink)
            Text(
                "${MoneyFormatter.shares(shares)} ${asset.ticker} · ${asset.name}",
                style = STType.subheadline, color = colors.inkSecondary, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))

            // Only one explanation appears, checked in this order: a request wins over LINK, and
            // the recipient card shows only when neither applies and a recipient is set.
            when {
                state.isRequest -> Text(
                    "Anyone who opens your request can pay it from their own holdings.",
                    style = STType.footnote, color = colors.inkSecondary, textAlign = TextAlign.Center
                )
                state.method == TransferMethod.LINK -> Text(
                    "Shares move into StockLink escrow now. The first person to open the link claims them; you can cancel before that.",
                    style = STType.footnote, color = colors.inkSecondary, textAlign = TextAlign.Center
                )
                state.recipient != null -> RecipientCard(state.recipient)
            }

            Spacer(Modifier.height(16.dp))
            StCard(padding = 0.dp) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    // A price of zero or below is shown as a dash rather than as a zero amount.
                    InfoRow("Price per share", if (state.price > BigDecimal.ZERO) MoneyFormatter.usd(state.price) else "—")
                    HairlineDivider()
                    // Requests show "Request" whatever the method is set to.
                    InfoRow("Method", if (state.isRequest) "Request" else state.method.longTitle)
                    HairlineDivider()
                    InfoRow("Fee", "Free")
                    // The price lock counts down; warn once fewer than 20 seconds remain.
                    if (state.intent != null && state.secondsLeft != null) {
                        HairlineDivider()
                        InfoRow(
                            "Price locked for", "${state.secondsLeft}s",
                            valueColor = if (state.secondsLeft!! < 20) colors.warning else null
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = state.memo, onValueChange = model::onMemoChange,
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                textStyle = STType.subheadline.copy(color = colors.ink),
                placeholder = {
                    Text(
                        if (state.isRequest) "What's it for? (optional)" else "Add a note (optional)",
                        style = STType.subheadline, color = colors.inkTertiary
                    )
                },
                shape = STShapes.control,
                colors = fieldColors(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done)
            )
            // The banner sits below the note field; in the ambiguous TAP case it carries the error
            // that led to "Tap again".
            if (state.error != null) {
                Spacer(Modifier.height(12.dp))
                ErrorBanner(state.error, recovery = state.errorRecovery)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

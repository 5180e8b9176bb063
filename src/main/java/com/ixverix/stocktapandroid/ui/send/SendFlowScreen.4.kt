package com.ixverix.stocktapandroid.ui.send

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.StockLogoView
import com.ixverix.stocktapandroid.ui.components.StockTapChip
import com.ixverix.stocktapandroid.ui.theme.LocalStockTapColors
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapColors
import java.math.BigDecimal

// ─── Amount entry ────────────────────────────────────────────────────────────

@Composable
private fun AmountStep(
    state: SendUiState,
    asset: Asset,
    usdMode: Boolean,
    model: SendViewModel,
    colors: StockTapColors,
    modifier: Modifier,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier.padding(horizontal = 16.dp)) {
        // Asset summary row.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            StockLogoView(asset, size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                // Long asset names are cut to one line so the row height stays fixed next to the
                // 36 dp logo.
                Text(asset.name, style = STType.subheadlineSemibold, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A price of zero or below is treated as not yet loaded. The text then shows a
                // placeholder instead of "$0.00 per share".
                Text(
                    if (state.price > BigDecimal.ZERO) "${MoneyFormatter.usd(state.price)} per share" else "Fetching price…",
                    style = STType.footnote, color = colors.inkSecondary,
                )
            }
            // The available-shares column appears only when sending from an existing holding. A
            // request, or no holding, hides it, and the Max chip below follows the same rule.
            if (!state.isRequest && state.holding != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text("Available", style = STType.caption, color = colors.inkTertiary)
                    Text("${MoneyFormatter.shares(state.holding.quantity)} sh", style = STType.footnoteSemibold, color = colors.ink)
                }
            }
        }

        // This spacer and the one below the mode chips both have weight 1f. The free height is
        // split evenly, so the amount block stays vertically centred between the asset row and the
        // quick chips.
        Spacer(Modifier.weight(1f))

        // The amount being entered (USD or shares depending on the mode).
        val mainText = state.entry.displayText
        // A "$" prefix is added only in USD mode. Share entries show the bare number, and the
        // greyed colour signals that nothing has been typed yet.
        Text(
            if (usdMode) "$$mainText" else mainText,
            style = STType.amountEntry,
            color = if (state.entry.isEmpty) colors.inkTertiary else colors.ink,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        Spacer(Modifier.height(6.dp))

        // Live "≈" equivalent in the other denomination (falls back to zero before the
        // user types anything).
        Text(
            state.equivalentText ?: if (usdMode) "≈ 0 ${asset.ticker}" else "≈ $0.00",
            style = STType.subheadline,
            color = colors.inkSecondary,
        )

        Spacer(Modifier.height(16.dp))

        // Mode toggle: enter the amount in dollars or in shares.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a chip only sets model.mode. The usdMode flag shown here comes from the
            // caller, so the toggle takes effect on the next recomposition.
            StockTapChip(label = "USD", selected = usdMode, onClick = { model.mode = AmountMode.USD })
            StockTapChip(label = "Shares", selected = !usdMode, onClick = { model.mode = AmountMode.SHARES })
        }

        Spacer(Modifier.weight(1f))

        // Inline validation / warning.
        if (state.error != null) {
            ErrorBanner(message = state.error)
            Spacer(Modifier.height(12.dp))
        } else if (state.amountProblem != null) {
            Text(
                state.amountProblem ?: "",
                style = STType.footnote,
                color = colors.danger,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
        }

        // Quick-amount chips change with the mode (share counts when entering shares).
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (usdMode) {
                // The dollar presets are whole-dollar Ints. The share presets are strings, which
                // keeps values like "0.1" as typed rather than as binary fractions.
                for (amount in listOf(5, 10, 25, 100)) {
                    StockTapChip(
                        label = "$$amount",
                        selected = false,
                        onClick = { setDollarPreset(model, amount) },
                    )
                }
            } else {
                for (shares in listOf("0.1", "0.5", "1")) {
                    StockTapChip(
                        label = shares,
                        selected = false,
                        onClick = { setSharePreset(model, shares) },
                    )
                }
            }
            // Max calls fillMax without a preset value, so the amount comes from the view model
            // rather than from this screen.
            if (!state.isRequest && state.holding != null) {
                StockTapChip(
                    label = "Max",
                    selected = false,
                    onClick = model::fillMax,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

// The set of on-screen keys for the numeric keypad (the 3×4 grid incl. decimal point + backspace).
private val KEYPAD_KEYS = listOf(
    "1", "2", "3",
    "4", "5", "6",
    "7", "8", "9",
    ".", "0", "⌫",
)

// One keypad key: a circular tap target that also gives haptic feedback.
@Composable
private fun KeypadKey(label: String, onKey: (String) -> Unit) {
    val view = LocalView.current
    val colors = LocalStockTapColors.current
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(76.dp)
            .clip(CircleShape)
            .background(colors.backgroundGrouped)
            .clickable {
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onKey(label)
            },
    ) {
        // The label is passed to onKey unchanged, so the backspace key sends the literal "⌫"
        // string. A handler must match that exact character.
        if (label == "⌫") {
            Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Delete", tint = colors.ink)
        } else {
            // The line height matches the key size and the line box is centred,
            // so the digit sits in the middle of the key.
            Text(
                text = label,
                style = TextStyle(
                    fontSize = 32.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 76.sp,
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.None,
                    ),
                ),
                color = colors.ink,
            )
        }
    }
}

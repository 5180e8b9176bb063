package com.ixverix.stocktapandroid.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixverix.stocktapandroid.model.KeypadKey
import com.ixverix.stocktapandroid.ui.theme.LocalStockTapColors
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

// --- buttons and chips ----------------------------------------------------------

/** Full-width button in one of the [ButtonStyle] variants; a loading button shows a spinner and ignores taps. */
@Composable
fun StockTapButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.PRIMARY,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    leadingIcon: ImageVector? = null,
) {
    val colors = StockTapTheme.colors
    val (fill, content) = when (style) {
        ButtonStyle.PRIMARY -> colors.primaryControl to colors.onPrimaryControl
        ButtonStyle.SECONDARY -> colors.surface to colors.ink
        ButtonStyle.DESTRUCTIVE -> colors.dangerTint to colors.danger
        ButtonStyle.ACCENT -> colors.accent to colors.surface
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(STShapes.button)
            .background(fill)
            .then(if (style == ButtonStyle.SECONDARY) Modifier.border(1.dp, colors.hairline, STShapes.button) else Modifier)
            .clickable(enabled = enabled && !isLoading, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoading) {
            CircularProgressIndicator(color = content, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
        } else {
            if (leadingIcon != null) {
                Icon(leadingIcon, null, tint = content, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(text, style = STType.headline, color = content, maxLines = 1)
        }
    }
}

/** Capsule toggle: filled when selected, muted otherwise. */
@Composable
fun StockTapChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = StockTapTheme.colors
    Text(
        label,
        style = STType.footnoteSemibold,
        color = if (selected) colors.onPrimaryControl else colors.ink,
        modifier = Modifier
            .clip(STShapes.pill)
            .background(if (selected) colors.primaryControl else colors.surfaceMuted)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

// --- keypad ---------------------------------------------------------------------

/** The 3×4 amount keypad; each key is reported as a [KeypadKey]. */
@Composable
fun NumericKeypad(onKey: (KeypadKey) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        KEYPAD_KEYS.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                row.forEach { label ->
                    KeypadButton(label) {
                        onKey(
                            when (it) {
                                "⌫" -> KeypadKey.Delete
                                "." -> KeypadKey.DecimalPoint
                                else -> KeypadKey.Digit(it.toInt())
                            },
                        )
                    }
                }
            }
        }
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
private fun KeypadButton(label: String, onKey: (String) -> Unit) {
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

// --- cards and rows ---------------------------------------------------------------

/** Surface card with a hairline border; [padding] is the inner padding in dp (0 for edge-to-edge rows). */
@Composable
fun StCard(modifier: Modifier = Modifier, padding: Int = 16, content: @Composable ColumnScope.() -> Unit) {
    val colors = StockTapTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(STShapes.card)
            .background(colors.surface)
            .border(1.dp, colors.hairline, STShapes.card)
            .padding(padding.dp),
        content = content,
    )
}

/** Label on the left, value on the right. */
@Composable
fun InfoRow(label: String, value: String, valueColor: Color? = null, monospaced: Boolean = false) {
    val colors = StockTapTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.Top) {
        Text(label, style = STType.subheadline, color = colors.inkSecondary)
        Spacer(Modifier.width(16.dp))
        Text(
            value,
            style = if (monospaced) STType.mono else STType.subheadline,
            color = valueColor ?: colors.ink,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
fun HairlineDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, thickness = 1.dp, color = StockTapTheme.colors.hairline)
}

/** Section title with an optional trailing text action. */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = StockTapTheme.colors
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = STType.headline, color = colors.ink, modifier = Modifier.weight(1f))
        if (actionLabel != null) {
            Text(
                actionLabel,
                style = STType.footnoteSemibold,
                color = colors.accent,
                modifier = if (onAction != null) Modifier.clickable(onClick = onAction) else Modifier,
            )
        }
    }
}

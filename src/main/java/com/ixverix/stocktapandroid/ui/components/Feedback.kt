package com.ixverix.stocktapandroid.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.TransferStatus
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

import java.math.BigDecimal

// --- states -------------------------------------------------------------------

/** Inline error on the danger tint, with optional recovery advice and retry hint below it. */
@Composable
fun ErrorBanner(
    message: String,
    modifier: Modifier = Modifier,
    recovery: String? = null,
    retryHint: String? = null,
) {
    val colors = StockTapTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(STShapes.control)
            .background(colors.dangerTint)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Rounded.ErrorOutline, null, tint = colors.danger, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(message, style = STType.subheadlineSemibold, color = colors.danger)
            // listOfNotNull skips whichever hint is missing.
            listOfNotNull(recovery, retryHint).forEach {
                Spacer(Modifier.height(2.dp))
                Text(it, style = STType.footnote, color = colors.ink)
            }
        }
    }
}

/** Centred spinner with a caption. */
@Composable
fun LoadingStateView(message: String, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ProgressRing(32.dp)
        Spacer(Modifier.height(12.dp))
        Text(message, style = STType.footnote, color = colors.inkSecondary, textAlign = TextAlign.Center)
    }
}

/** Centred icon badge, title and explanation for an empty list. */
@Composable
fun EmptyStateView(icon: ImageVector, title: String, message: String, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconBadge(52.dp) { Icon(icon, null, tint = colors.accent, modifier = Modifier.size(24.dp)) }
        Spacer(Modifier.height(12.dp))
        Text(title, style = STType.headline, color = colors.ink, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(message, style = STType.footnote, color = colors.inkSecondary, textAlign = TextAlign.Center)
    }
}

// --- capsules -----------------------------------------------------------------

/** Status label on its tint: green when confirmed, amber while in flight, red on failure, grey when closed. */
@Composable
fun StatusBadge(status: TransferStatus) {
    val colors = StockTapTheme.colors
    val (fg, bg) = when (status) {
        TransferStatus.CONFIRMED -> colors.accent to colors.accentTint
        TransferStatus.PENDING, TransferStatus.SUBMITTED -> colors.warning to colors.warningTint
        TransferStatus.FAILED -> colors.danger to colors.dangerTint
        TransferStatus.CANCELLED, TransferStatus.EXPIRED -> colors.inkSecondary to colors.surfaceMuted
    }
    Text(
        status.label,
        style = STType.caption,
        color = fg,
        modifier = Modifier.clip(STShapes.pill).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Signed dollar change with its percentage, e.g. "+$12.40 (+1.4%)", green up or flat and red down. */
@Composable
fun ChangeCapsule(fraction: BigDecimal, absoluteDollars: BigDecimal) {
    val colors = StockTapTheme.colors
    val up = absoluteDollars.signum() >= 0
    Text(
        MoneyFormatter.signedUsd(absoluteDollars) + " (" + MoneyFormatter.percent(fraction) + ")",
        style = STType.footnoteSemibold,
        color = if (up) colors.accent else colors.danger,
        modifier = Modifier
            .clip(STShapes.pill)
            .background(if (up) colors.accentTint else colors.dangerTint)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

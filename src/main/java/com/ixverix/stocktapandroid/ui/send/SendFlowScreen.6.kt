package com.ixverix.stocktapandroid.ui.send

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.ui.home.getIcon
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/**
 * Declaration order gives the step sequence; its ordinal suits StepDots' current index.
 */
private enum class Step { Method, Amount, Confirm, Result }

@Composable
private fun MethodRow(method: TransferMethod, onClick: () -> Unit) {
    val colors = StockTapTheme.colors
    // clickable sits before padding, so the whole padded row, not just its content, is the touch
    // target and ripple area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(STShapes.control)
                .background(colors.accentTint),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null because the titles beside the icon already describe the
            // row.
            Icon(
                imageVector = method.icon,
                contentDescription = null,
                tint = colors.accent,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) makes the text column take the width left over after the icon box, spacer and
        // chevron, so long titles wrap or clip here instead of pushing the arrow off the row.
        Column(Modifier.weight(1f)) {
            Text(method.longTitle, color = colors.ink, style = STType.subheadlineSemibold)
            Text(method.subtitle, color = colors.inkSecondary, style = STType.footnote)
        }
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.inkTertiary,
        )
    }
}

@Composable
private fun StepDots(current: Int, total: Int) {
    val colors = StockTapTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Draws one dot per step; the dot whose index equals current is stretched to 18dp and
        // accented. A current outside 0 until total highlights nothing, and total of zero draws an
        // empty row.
        repeat(total) { i ->
            Box(
                Modifier
                    .width(if (i == current) 18.dp else 6.dp)
                    .height(6.dp)
                    .clip(STShapes.pill)
                    .background(if (i == current) colors.accent else colors.ink20)
            )
        }
    }
}

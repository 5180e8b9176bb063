/*
 * Compose building blocks that render list rows for stocks and activity entries, a transfer
 * receipt card, and a tappable method tile. Each composable reads the theme colors once and lays
 * out its parts, formatting money, share counts and dates through MoneyFormatter and
 * DateFormatting. The two rows share one layout: a logo, a text column that takes the leftover
 * width, and a trailing value column. Everything shown comes from parameters, and no state is kept
 * between calls.
 */
package com.ixverix.stocktapandroid.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CallMade
import androidx.compose.material.icons.rounded.CallReceived
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixverix.stocktapandroid.core.util.DateFormatting
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.ActivityItem
import com.ixverix.stocktapandroid.model.ActivityKind
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.Holding
import com.ixverix.stocktapandroid.model.Quote
import com.ixverix.stocktapandroid.model.Transfer
import com.ixverix.stocktapandroid.model.TransferStatus
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme


// --- rows ---------------------------------------------------------------------

@Composable
fun StockRow(
    asset: Asset,
    modifier: Modifier = Modifier,
    quote: Quote? = null,
    holding: Holding? = null,
    onClick: (() -> Unit)? = null,
    showChevron: Boolean = false,
) {
    val colors = StockTapTheme.colors
    // The clickable sits before padding, so the touch target and ripple cover the padded area too.
    // A null onClick adds no click handling at all.
    Row(
        modifier = modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockLogoView(asset, 40.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column only the width left after the logo and the trailing column,
        // so a long name is cut with an ellipsis instead of pushing the price off the row.
        Column(Modifier.weight(1f)) {
            Text(asset.name, style = STType.subheadlineSemibold, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With a holding the line shows the owned quantity and ticker; without one it shows
            // the ticker and the asset kind label.
            val second = if (holding != null) MoneyFormatter.shares(holding.quantity) + " " + asset.ticker
            else asset.ticker + " · " + asset.kind.label
            Text(second, style = STType.footnote, color = colors.inkSecondary)
        }
        // With no quote the whole trailing price column is left out, not shown empty.
        if (quote != null) {
            Column(horizontalAlignment = Alignment.End) {
                // With a holding the figure is that holding's market value at the quote price;
                // without one it falls back to the price of one share.
                val primary = holding?.marketValue(quote.price) ?: quote.price
                Text(MoneyFormatter.usd(primary), style = STType.subheadlineSemibold, color = colors.ink)
                // The change text uses the accent color only when quote.isPositive holds; every
                // other case, including whatever isPositive says about zero, uses the danger
                // color.
                Text(
                    MoneyFormatter.percent(quote.changeFraction),
                    style = STType.footnote,
                    color = if (quote.isPositive) colors.accent else colors.danger,
                )
            }
        }
        if (showChevron) {
            Spacer(Modifier.width(4.dp))
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = colors.inkTertiary)
        }
    }
}

@Composable
fun ActivityRow(
    item: ActivityItem,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val colors = StockTapTheme.colors
    // Used as an expression, this when must cover every ActivityKind, so a new kind needs a branch
    // here. REQUEST_SENT reuses the received arrow, and both link kinds share one icon.
    val badge = when (item.kind) {
        ActivityKind.SENT -> Icons.Rounded.CallMade
        ActivityKind.RECEIVED -> Icons.Rounded.CallReceived
        ActivityKind.LINK_CREATED, ActivityKind.LINK_CLAIMED -> Icons.Rounded.Link
        ActivityKind.REQUEST_SENT -> Icons.Rounded.CallReceived
        ActivityKind.REQUEST_PAID -> Icons.Rounded.CheckCircle
    }
    Row(
        modifier = modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box stacks the badge over the 40dp logo, anchored at its bottom-end corner.
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            StockLogoView(item.asset, 40.dp)
            // An 18dp surface-colored circle with 2dp padding leaves a 14dp inner circle (18 −
            // 2×2), drawing a ring that sets the badge apart from the logo.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(colors.surface)
                    .padding(2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.size(14.dp).clip(CircleShape)
                        .background(if (item.kind.isOutgoing) colors.ink else colors.accent),
                    contentAlignment = Alignment.Center,
                ) { Icon(badge, null, tint = colors.surface, modifier = Modifier.size(9.dp)) }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, style = STType.subheadlineSemibold, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a null counterparty, so the line becomes "counterparty · time"
            // or just the time, with no stray separator.
            val second = listOfNotNull(item.counterpartyText, DateFormatting.time(item.date)).joinToString(" · ")
            Text(second, style = STType.footnote, color = colors.inkSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                item.signedUsdText,
                style = STType.subheadlineSemibold,
                color = if (item.kind.isOutgoing) colors.ink else colors.accent,
                textAlign = TextAlign.End,
            )
            // Entries that are not yet confirmed show their status badge in place of the share
            // count.
            if (item.status != TransferStatus.CONFIRMED) {
                Spacer(Modifier.height(2.dp))
                StatusBadge(item.status)
            } else {
                Text(MoneyFormatter.sharesShort(item.shares), style = STType.footnote, color = colors.inkSecondary)
            }
        }
    }
}

// --- transfer receipt ---------------------------------------------------------

@Composable
fun TransferReceiptView(transfer: Transfer, viewerId: String, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    // Direction and counterparty both depend on viewerId, so the same transfer reads as outgoing
    // to one party and incoming to the other.
    val outgoing = transfer.isOutgoing(viewerId)
    val counterparty = transfer.counterparty(viewerId)
    StCard(modifier, 0) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            StockLogoView(transfer.asset, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(transfer.asset.name, style = STType.subheadlineSemibold, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(MoneyFormatter.shares(transfer.shares) + " " + transfer.asset.ticker, style = STType.footnote, color = colors.inkSecondary)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The sign is put in front of the already formatted dollar amount, and the color
                // follows the same direction.
                Text(
                    (if (outgoing) "-" else "+") + MoneyFormatter.usd(transfer.usdValue),
                    style = STType.headline,
                    color = if (outgoing) colors.ink else colors.accent,
                )
                StatusBadge(transfer.status)
            }
        }
        // This divider separates the summary header from the detail rows below it.
        HairlineDivider()
        Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            // The label follows direction: "To" for outgoing transfers, "From" for incoming ones.
            InfoRow(if (outgoing) "To" else "From", counterparty.displayName + " · " + counterparty.handle)
            HairlineDivider()
            InfoRow("Price per share", MoneyFormatter.usd(transfer.pricePerShare))
            HairlineDivider()
            InfoRow("Method", transfer.method.longTitle)
            HairlineDivider()
            // The check uses signum rather than an equality test, so a zero fee counts as zero
            // however it is scaled (0.00 shows "Free"). Any nonzero fee is formatted as dollars.
            InfoRow("Fee", if (transfer.feeUsd.signum() == 0) "Free" else MoneyFormatter.usd(transfer.feeUsd))
            HairlineDivider()
            // Before confirmation, confirmedAt is null and the creation time is shown instead.
            InfoRow("Date", DateFormatting.full(transfer.confirmedAt ?: transfer.createdAt))
            // A null or blank memo leaves out both the note row and its divider. The divider sits
            // inside let so no divider is left hanging at the end of the list.
            transfer.memo?.takeIf { it.isNotBlank() }?.let {
                HairlineDivider()
                InfoRow("Note", it)
            }
        }
    }
}

// --- method tile --------------------------------------------------------------

@Composable
fun MethodTile(title: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    // The height is fixed at 68dp. Clipping comes before background and clickable, so the fill and
    // the ripple follow the tile shape, and the border is drawn with that same shape.
    Column(
        modifier = modifier
            .height(68.dp)
            .clip(STShapes.tile)
            .background(colors.surface)
            .border(1.dp, colors.hairline, STShapes.tile)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon, a 6dp gap and the title are centered as one group, both horizontally and
        // vertically, within the tile.
        Icon(icon, null, tint = colors.accent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(6.dp))
        Text(title, style = STType.footnoteSemibold, color = colors.ink)
    }
}

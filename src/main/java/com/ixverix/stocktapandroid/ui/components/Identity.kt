/*
 * Draws the app's identity visuals with Jetpack Compose: the app logo, asset badges, user avatars,
 * and two layouts that show a user. Asset badges take their colour from parseHexColor, with the
 * theme accent as the fallback. Avatars pick a pale tint from a fixed palette using the username's
 * hash, and show a remote image or initials over it. UserRow and IdentityCardView both place
 * StockTapAvatar next to a name-and-handle column that takes the remaining width. Every composable
 * reads its colours from StockTapTheme.colors, and none of them keeps state of its own.
 */
package com.ixverix.stocktapandroid.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.ixverix.stocktapandroid.R
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.AssetKind
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/*
 * Shared identity / asset components: app logo, asset logo marks, user avatars, user rows and
 * identity cards.
 */

/** StockTap logo on a rounded square — the app mark. */
@Composable
fun StockTapLogo(size: Dp, modifier: Modifier = Modifier) {
    // The corner radius is 26% of the side, so a 40dp logo gets 10.4dp corners; StockLogoView uses
    // the same ratio so the two shapes match.
    Image(
        painter = painterResource(R.drawable.stocktap_logo),
        contentDescription = "StockTap",
        modifier = modifier.size(size).clip(RoundedCornerShape(size * 0.26f)),
        contentScale = ContentScale.Crop,
    )
}

/** Parses `#RRGGBB` or `#AARRGGBB` hex; returns [fallback] when the string is malformed. */
fun parseHexColor(hex: String, fallback: Color): Color {
    // removePrefix strips only one leading '#', so "##112233" is left with 7 characters and
    // returns the fallback.
    val s = hex.removePrefix("#")
    if (s.length == 6 || s.length == 8) {
        try {
            // The digits are parsed as a Long so that 8-digit values above the Int range, such as
            // "FF112233", still fit.
            val v = s.toLong(16)
            // Six digits get a fully opaque alpha by OR-ing in 0xFF000000, so "1A2B3C" becomes
            // 0xFF1A2B3C; eight digits are used as ARGB unchanged.
            return if (s.length == 6) Color(0xFF000000 or v) else Color(v)
        } catch (e: NumberFormatException) {
            return fallback
        }
    }
    // Any other length, such as the shorthand "#FFF" or an empty string, returns the fallback.
    return fallback
}

/**
 * Brand logo mark. Direct equities show the company monogram on a tinted brand badge; ETFs show
 * the first four ticker letters in white on a solid brand-coloured badge.
 */
@Composable
fun StockLogoView(asset: Asset, size: Dp, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    val isEtf = asset.kind == AssetKind.ETF
    // A malformed brandColorHex falls back to the theme accent, so a badge always has a colour.
    val brand = parseHexColor(asset.brandColorHex, colors.accent)
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.26f))
            .background(if (isEtf) brand else brand.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        if (isEtf) {
            // The dp number is reused as an sp size: a 44dp badge gets 11.44sp text, small enough
            // for four ticker letters.
            Text(
                asset.ticker.take(4),
                color = Color.White,
                fontSize = (size.value * 0.26f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        } else {
            // The single monogram is drawn larger, at 42%, so a 44dp badge gets 18.48sp text.
            Text(
                asset.monogram,
                color = brand,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** Deterministic avatar palette for user initials avatars. */
private val avatarTints = listOf(
    Color(0xFFDDEFE8), Color(0xFFE3E8F7), Color(0xFFF7E8DD), Color(0xFFF3DDEB),
    Color(0xFFE8F0D9), Color(0xFFDDEBF7),
)

/** User avatar — image when provided, otherwise tinted initials. */
@Composable
fun StockTapAvatar(user: UserPreview?, size: Dp, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    // Calling hashCode on a null username gives 0, which picks the first tint. Otherwise the hash
    // is made non-negative and reduced modulo the 6 tints, so a hash of 13 picks the second entry,
    // and the same username maps to the same tint every time.
    val tint = avatarTints[(user?.username.hashCode().let { if (it < 0) -it else it }) % avatarTints.size]
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (colors.isDark) tint.copy(alpha = 0.25f) else tint)
            .border(1.dp, colors.hairline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // When this check passes, user is known to be non-null, which is why the lines below can
        // use user.avatarUrl without a safe call.
        if (user?.avatarUrl != null) {
            AsyncImage(
                model = user.avatarUrl,
                contentDescription = user.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                user?.initials ?: "?",
                color = if (colors.isDark) colors.ink else Color(0xFF1F2937),
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Name+handle user row with optional trailing text and click action. */
@Composable
fun UserRow(
    user: UserPreview,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = StockTapTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockTapAvatar(user, 40.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all the width left over, which keeps the trailing text at
        // the end and lets a long name be cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(user.displayName, style = STType.subheadlineSemibold, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(user.handle, style = STType.footnote, color = colors.accent)
        }
        if (trailing != null) {
            Text(trailing, style = STType.footnote, color = colors.inkSecondary)
        }
    }
}

/** Identity card — avatar, name, handle, optional caption and optional trailing content. */
@Composable
fun IdentityCardView(
    user: UserPreview,
    modifier: Modifier = Modifier,
    caption: String? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    val colors = StockTapTheme.colors
    StCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StockTapAvatar(user, 48.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(user.displayName, style = STType.headline, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(user.handle, style = STType.subheadline, color = colors.accent)
                if (caption != null) {
                    Text(caption, style = STType.footnote, color = colors.inkSecondary)
                }
            }
            // The trailing slot is placed after the weighted column, so it sits at the right edge;
            // when it is null, nothing is drawn.
            trailing?.invoke()
        }
    }
}

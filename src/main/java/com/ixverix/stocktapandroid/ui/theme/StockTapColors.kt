package com.ixverix.stocktapandroid.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * StockTapColors — semantic color roles.
 *
 * Each status role carries a foreground plus a soft tinted background
 * (accent / accentTint, danger / dangerTint, warning / warningTint).
 * `hairline` is the divider token.
 *
 * Provided via CompositionLocal so components read roles, never raw colors.
 */
data class StockTapColors(
    val canvas: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val hairline: Color,
    val ink: Color,
    val inkSecondary: Color,
    val inkTertiary: Color,
    val accent: Color,
    val accentTint: Color,
    val danger: Color,
    val dangerTint: Color,
    val warning: Color,
    val warningTint: Color,
    // Brand primary control fill; `onPrimaryControl` is the content drawn on top of it.
    val primaryControl: Color,
    val onPrimaryControl: Color,
    val isDark: Boolean,
) {
    // Derived roles, computed from the constructor colours.
    val backgroundGrouped: Color get() = surfaceMuted
    val ink20: Color get() = ink.copy(alpha = 0.2f)
}

/*
 * Defines the app's light and dark color palettes and the AppTheme composable that applies one of
 * them. AppTheme picks a palette from darkTheme, maps its roles onto a Material 3 color scheme and
 * typography, then publishes the same palette through LocalStockTapColors. Screens can then read
 * roles that Material has no slot for, such as the tint and warning colors. Reads of
 * LocalStockTapColors outside AppTheme fall back to LightColors.
 */
package com.ixverix.stocktapandroid.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Light palette; primaryControl reuses the ink color, so primary controls are dark with white
 * content here, the reverse of the dark palette.
 */
val LightColors = StockTapColors(
    canvas = Color(0xFFF5F7FA),
    surface = Color(0xFFFFFFFF),
    surfaceMuted = Color(0xFFF1F3F7),
    hairline = Color(0xFFE6E9EF),
    ink = Color(0xFF111827),
    inkSecondary = Color(0xFF6B7280),
    inkTertiary = Color(0xFF9CA3AF),
    accent = Color(0xFF0FA37F),
    accentTint = Color(0xFFE4F7F0),
    danger = Color(0xFFDC2626),
    dangerTint = Color(0xFFFDECEC),
    warning = Color(0xFFB45309),
    warningTint = Color(0xFFFEF3E2),
    primaryControl = Color(0xFF111827),
    onPrimaryControl = Color(0xFFFFFFFF),
    isDark = false,
)

/**
 * Dark palette with the same roles; accent, danger and warning are lighter shades than their
 * light-palette counterparts.
 */
val DarkColors = StockTapColors(
    canvas = Color(0xFF0B0F17),
    surface = Color(0xFF151B26),
    surfaceMuted = Color(0xFF1D2431),
    hairline = Color(0xFF263041),
    ink = Color(0xFFF3F4F6),
    inkSecondary = Color(0xFF9CA3AF),
    inkTertiary = Color(0xFF6B7280),
    accent = Color(0xFF3DD6A8),
    accentTint = Color(0xFF12372E),
    danger = Color(0xFFF87171),
    dangerTint = Color(0xFF3A1B1B),
    warning = Color(0xFFF59E0B),
    warningTint = Color(0xFF3A2A12),
    primaryControl = Color(0xFFFFFFFF),
    onPrimaryControl = Color(0xFF0B0F17),
    isDark = true,
)

/**
 * Static local: reads are not tracked individually, so providing a new palette recomposes the
 * whole subtree beneath the provider.
 */
val LocalStockTapColors = staticCompositionLocalOf { LightColors }

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // One palette object feeds the Material scheme, the text colors and the composition local, so
    // all three always agree.
    val colors = if (darkTheme) DarkColors else LightColors

    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.onPrimaryControl,
            background = colors.canvas,
            onBackground = colors.ink,
            surface = colors.surface,
            onSurface = colors.ink,
            surfaceVariant = colors.surfaceMuted,
            onSurfaceVariant = colors.inkSecondary,
            error = colors.danger,
            outline = colors.hairline,
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surfaceMuted,
            surfaceContainerLow = colors.surface,
        )
    } else {
        // Light onPrimary is plain white, the same value as LightColors.onPrimaryControl; the dark
        // branch uses onPrimaryControl, a near-black, on the brighter dark accent.
        lightColorScheme(
            primary = colors.accent,
            onPrimary = Color.White,
            background = colors.canvas,
            onBackground = colors.ink,
            surface = colors.surface,
            onSurface = colors.ink,
            surfaceVariant = colors.surfaceMuted,
            onSurfaceVariant = colors.inkSecondary,
            error = colors.danger,
            outline = colors.hairline,
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surfaceMuted,
            surfaceContainerLow = colors.surface,
        )
    }

    // Only six text slots are set and the rest keep Material's defaults; colors are copied into
    // each style, so text using them shows ink or inkSecondary whatever Material's content color
    // is.
    val typography = Typography(
        titleLarge = STType.title.copy(color = colors.ink),
        titleMedium = STType.headline.copy(color = colors.ink),
        bodyLarge = STType.body.copy(color = colors.ink),
        bodyMedium = STType.subheadline.copy(color = colors.ink),
        bodySmall = STType.footnote.copy(color = colors.inkSecondary),
        labelLarge = STType.subheadlineSemibold.copy(color = colors.ink),
    )

    // The provider wraps MaterialTheme so content sees both the custom palette and the Material
    // theme.
    CompositionLocalProvider(LocalStockTapColors provides colors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            content = content,
        )
    }
}

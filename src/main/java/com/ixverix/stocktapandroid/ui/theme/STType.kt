/*
 * Defines the app's fixed text styles, each built by one helper from a size, a line height and a
 * weight. All styles use the default family except mono, which uses monospace.
 */
package com.ixverix.stocktapandroid.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Type scale on the system fonts. Styles carry no colour; callers pass the palette role.
 */
object STType {
    /**
     * Size and line height are both given in sp, so they scale together with the user's font-size
     * setting.
     */
    private fun style(size: Int, line: Int, weight: FontWeight, family: FontFamily = FontFamily.Default) =
        TextStyle(fontFamily = family, fontWeight = weight, fontSize = size.sp, lineHeight = line.sp)

    val amountEntry = style(56, 64, FontWeight.Bold)
    val portfolioTotal = style(40, 48, FontWeight.Bold)
    /**
     * Same values as largeTitle but kept as a separate name.
     */
    val displayAmount = style(34, 41, FontWeight.Bold)
    val largeTitle = style(34, 41, FontWeight.Bold)
    val screenTitle = style(28, 34, FontWeight.Bold)
    val title = style(22, 28, FontWeight.Bold)
    val headline = style(17, 22, FontWeight.SemiBold)
    val body = style(17, 22, FontWeight.Normal)
    val subheadline = style(15, 20, FontWeight.Normal)
    val subheadlineSemibold = style(15, 20, FontWeight.SemiBold)
    val footnote = style(13, 18, FontWeight.Normal)
    val footnoteSemibold = style(13, 18, FontWeight.SemiBold)
    val caption = style(12, 16, FontWeight.Medium)
    val mono = style(13, 18, FontWeight.Normal, FontFamily.Monospace)
}

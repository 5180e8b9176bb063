package com.ixverix.stocktapandroid.ui.theme

import androidx.compose.runtime.Composable

/** Read the active semantic palette anywhere inside the theme. */
object StockTapTheme {
    /**
     * The getter is composable because it reads the nearest provided palette, so it only works
     * during composition.
     */
    val colors: StockTapColors
        @Composable
        get() = LocalStockTapColors.current
}

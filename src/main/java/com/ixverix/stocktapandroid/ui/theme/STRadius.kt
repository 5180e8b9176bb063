package com.ixverix.stocktapandroid.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Shape system corner radii: cards ~16, controls ~12, buttons ~14.
 */
object STRadius {
    val card = 16.dp
    /**
     * Tiles and buttons both use 14dp but are separate tokens, so changing one leaves the other
     * alone.
     */
    val tile = 14.dp
    val control = 12.dp
    val button = 14.dp
}

package com.ixverix.stocktapandroid.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Each shape is built once from its STRadius token, so editing a radius there reshapes every user
 * here.
 */
object STShapes {
    val card = RoundedCornerShape(STRadius.card)
    val tile = RoundedCornerShape(STRadius.tile)
    val control = RoundedCornerShape(STRadius.control)
    val button = RoundedCornerShape(STRadius.button)
    // Fully rounded ends (50% of the height), for capsules and step dots.
    val pill = RoundedCornerShape(50)
}

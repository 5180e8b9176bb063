/*
 * Enumerates four button style choices for the UI components package.
 */
package com.ixverix.stocktapandroid.ui.components

enum class ButtonStyle { PRIMARY, SECONDARY, DESTRUCTIVE, ACCENT }

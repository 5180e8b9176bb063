/*
 * Supplies one shared composable for lazy-list item scopes that adds a fixed 24dp gap after the
 * list content.
 */
package com.ixverix.stocktapandroid.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Held as a val in an object, so every caller reads the same lambda instance.
 */
object ComposableSingletonsActivityScreens {
    /* Trailing list item: 24dp of bottom spacing. */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}

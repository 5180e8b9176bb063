package com.ixverix.stocktapandroid

import androidx.compose.runtime.Composable
import com.ixverix.stocktapandroid.ui.navigation.AppNavigation

/** Root composable: the phase-driven navigation host. */
@Composable
fun App() {
    AppNavigation()
}

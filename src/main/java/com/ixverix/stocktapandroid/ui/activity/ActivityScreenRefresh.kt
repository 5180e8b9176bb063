/*
 * Suspends until the graph's shared app state has finished refreshing.
 */
package com.ixverix.stocktapandroid.ui.activity

import com.ixverix.stocktapandroid.di.AppGraph

suspend fun refreshAppState(graph: AppGraph) {
    graph.appState.refresh()
}

package com.ixverix.stocktapandroid.ui.activity

import androidx.compose.runtime.MutableState
import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.model.StockLink

/* Cancels the link, stores the updated link and refreshes app state; the cancelling flag is always cleared. */
suspend fun cancelStockLink(
    graph: AppGraph,
    current: StockLink,
    linkState: MutableState<StockLink?>,
    errorState: MutableState<String?>,
    isCancellingState: MutableState<Boolean>,
) {
    try {
        linkState.value = graph.transfers.cancelStockLink(current.code)
        // Runs only after the cancel call succeeds. A failure in either call lands in the catch
        // block instead.
        graph.appState.refresh()
    } catch (e: Exception) {
        // The message may be null, which clears any earlier error text rather than showing one.
        errorState.value = e.message
    } finally {
        isCancellingState.value = false
    }
}

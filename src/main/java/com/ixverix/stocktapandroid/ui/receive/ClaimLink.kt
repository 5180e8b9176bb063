/*
 * Claims a StockLink by code and writes the outcome into Compose state: the Done phase and an app
 * refresh on success, an error message on failure, and isClaiming cleared either way.
 */
package com.ixverix.stocktapandroid.ui.receive

import androidx.compose.runtime.MutableState

import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.model.StockLink
import kotlinx.coroutines.CancellationException

internal suspend fun claimLink(graph: AppGraph, code: String, phase: MutableState<IncomingPhase<StockLink>>, error: MutableState<String?>, isClaiming: MutableState<Boolean>) {
    try {
        val transfer = graph.transfers.claimStockLink(code)
        graph.haptics.success()
        phase.value = IncomingPhase.Done(transfer)
        graph.appState.refresh()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed claim.
        throw e
    } catch (e: Exception) {
        graph.haptics.error()
        error.value = e.message ?: "Couldn't claim this StockLink."
    } finally {
        isClaiming.value = false
    }
}

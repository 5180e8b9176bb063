/*
 * Pays an incoming StockRequest by building a transfer intent, authorizing it under the snapshot's
 * current policy and executing it, then reports the outcome through Compose state. Success sets
 * the Done phase and refreshes app state, failures set an error message and a recovery hint, and
 * isPaying is reset in every case.
 */
package com.ixverix.stocktapandroid.ui.receive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixverix.stocktapandroid.core.security.BiometricAuthException
import com.ixverix.stocktapandroid.core.transfers.TransferError
import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.model.StockRequest
import com.ixverix.stocktapandroid.state.AppSnapshot
import kotlinx.coroutines.CancellationException

internal suspend fun payRequest(graph: AppGraph, current: IncomingPhase<StockRequest>, snapshot: State<AppSnapshot>, phase: MutableState<IncomingPhase<StockRequest>>, error: MutableState<String?>, recovery: MutableState<String?>, isPaying: MutableState<Boolean>) {
    try {
        // current must be Ready; any other phase fails the cast and surfaces as the generic error.
        val request = (current as IncomingPhase.Ready).value
        val intent = graph.transfers.intentForRequest(request)
        val authorization = graph.authorizer.authorize(intent, request.requester, snapshot.value.authorizationPolicy)
        val transfer = graph.transfers.execute(intent.id, authorization)
        graph.haptics.success()
        phase.value = IncomingPhase.Done(transfer)
        graph.appState.refresh()
    } catch (e: BiometricAuthException.Cancelled) {
        // User cancelled the prompt — stay put, no error banner.
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        graph.haptics.error()
        error.value = e.message ?: "Couldn't pay this request."
        // Failures other than TransferError set the recovery hint to null.
        recovery.value = (e as? TransferError)?.recovery
    } finally {
        isPaying.value = false
    }
}

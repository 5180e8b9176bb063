/*
 * Fetches assets for a query into the send state, setting isLoadingAssets around the call; on
 * failure the previous assets stay.
 */
package com.ixverix.stocktapandroid.ui.send

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class LoadAssetsCoroutine(
    private val query: String,
    private val model: SendViewModel,
) {
    suspend operator fun invoke() {
        if (query.isNotEmpty()) delay(250)
        model._state.update { it.copy(isLoadingAssets = true) }
        try {
            // An empty query is passed as null.
            val assets = model.graph.transfers.assets(query.ifEmpty { null })
            model._state.update { it.copy(assets = assets, isLoadingAssets = false) }
        } catch (e: Exception) {
            model._state.update { it.copy(isLoadingAssets = false) }
        }
    }
}

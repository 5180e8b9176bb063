/*
 * Exposes the shared app snapshot to the home screen and caches one-week prices per ticker for
 * sparklines. Refreshing and toggling the hidden value go through the graph's app state.
 * ensureSparkline fetches price history on the view-model scope and merges each converted series
 * into the map.
 */
package com.ixverix.stocktapandroid.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.model.PriceRange
import com.ixverix.stocktapandroid.state.AppSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(private val graph: AppGraph) : ViewModel() {
  val snapshot: StateFlow<AppSnapshot> = graph.appState.state

  private val _sparklines = MutableStateFlow<Map<String, List<Float>>>(emptyMap())

  /** Lazily loaded one-week sparkline prices per ticker. */
  val sparklines: StateFlow<Map<String, List<Float>>> = _sparklines.asStateFlow()

  private val loadingTickers = mutableSetOf<String>()

  fun refresh() {
    viewModelScope.launch { graph.appState.refresh() }
  }

  fun toggleHidden() {
    graph.haptics.selection()
    graph.appState.updatePreferences { it.copy(hidePortfolioValue = !it.hidePortfolioValue) }
  }

  fun ensureSparkline(ticker: String) {
    // Returns early for a cached ticker or one already being fetched, since add returns false when
    // the ticker is already present.
    if (ticker in _sparklines.value || !loadingTickers.add(ticker)) return
    viewModelScope.launch {
      try {
        val series = graph.transfers.history(ticker, PriceRange.WEEK)
        _sparklines.update { it + (ticker to series.map { p -> p.price.toFloat() }) }
      } catch (_: Exception) {
        // Releasing the ticker lets a later call retry the fetch, and the map stays unchanged.
        loadingTickers.remove(ticker)
      }
    }
  }
}

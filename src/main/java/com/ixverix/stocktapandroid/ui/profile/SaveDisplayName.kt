/*
 * Saves the typed display name, plays success haptics and goes back, or stores the failure message
 * for display.
 */
package com.ixverix.stocktapandroid.ui.profile

import androidx.compose.runtime.MutableState

import com.ixverix.stocktapandroid.di.AppGraph

internal suspend fun saveDisplayName(
    graph: AppGraph,
    onBack: () -> Unit,
    name: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        graph.appState.updateDisplayName(name.value)
        graph.haptics.success()
        onBack()
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't save your name."
    } finally {
        // Runs after success and failure alike, so saving never stays true.
        saving.value = false
    }
}

package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.model.TransferIntent
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal class TapAwaitRecipientCoroutine(
    private val model: SendViewModel,
    private val intent: TransferIntent,
) {
    /**
     * Cancellation is caught before the general handler, so a cancelled wait never shows a
     * failure.
     */
    suspend operator fun invoke() {
        try {
            val recipient = model.graph.transfers.awaitRecipient(intent.id)
            model.onPaired(intent, recipient)
        } catch (e: CancellationException) {
            // Cancelled waits end quietly without a failure state.
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun fail(e: Exception) {
        // The failure is recorded before the tap is stopped, and no decline is signalled.
        model._state.update { it.copy(tap = model.failure(e)) }
        model.stopTap(signalDecline = false)
    }
}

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
            model.onPaired(intent.copy(recipient = recipient), recipient)
        } catch (e: CancellationException) {
            // Cancelled waits end quietly without a failure state.
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun fail(e: Exception) {
        // The tap is stopped before the failure is recorded (stopping resets the phase to Idle), and
        // no decline is signalled.
        model.stopTap(cancelRemote = false)
        model._state.update { it.copy(tap = model.failure(e)) }
    }
}

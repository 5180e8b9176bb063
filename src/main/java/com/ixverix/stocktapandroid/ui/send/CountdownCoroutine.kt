/*
 * Counts down once a second to expiresAt, writing the whole seconds left into the send state; at
 * expiry, a tap still searching is marked failed as retryable and its poll and NFC jobs are
 * cancelled.
 */
package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.core.transfers.TransferError
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import java.time.Duration
import java.time.Instant

internal class CountdownCoroutine(
    private val expiresAt: Instant,
    private val model: SendViewModel,
) {
    suspend operator fun invoke() {
        while (true) {
            // Duration.seconds drops the fraction, so with 0.7 s left remaining is 0 and expiry is
            // handled on this pass.
            val remaining = Duration.between(Instant.now(), expiresAt).seconds
            model._state.update { it.copy(secondsLeft = remaining.coerceAtLeast(0)) }
            if (remaining <= 0) {
                // Only a Searching tap is failed; any other phase is left alone, and the loop ends
                // either way.
                if (model._state.value.tap is TapPhase.Searching) {
                    val expired = TransferError.SessionExpired()
                    model._state.update {
                        it.copy(
                            tap =
                                TapPhase.Failed(
                                    expired.message ?: "",
                                    expired.recovery,
                                    retryable = true,
                                ),
                        )
                    }
                    model.tapPollJob?.cancel()
                    model.tapNfcJob?.cancel()
                }
                return
            }
            delay(1000)
        }
    }
}

/*
 * Sealed set of phases: loading, failed with optional recovery text, waiting or ready holding a
 * value, and done holding a Transfer.
 */
package com.ixverix.stocktapandroid.ui.receive

import com.ixverix.stocktapandroid.model.Transfer

/**
 * Because T is covariant, Loading, Failed and Done, typed with Nothing, fit any IncomingPhase<T>.
 */
internal sealed interface IncomingPhase<out T> {
    data object Loading : IncomingPhase<Nothing>
    data class Failed(
        val message: String,
        val recovery: String?,
    ) : IncomingPhase<Nothing>
    data class Waiting<T>(val value: T) : IncomingPhase<T>
    data class Ready<T>(val value: T) : IncomingPhase<T>
    data class Done(val transfer: Transfer) : IncomingPhase<Nothing>
}

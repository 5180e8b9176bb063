/*
 * Stages of a send tap as a closed set; Searching and Paired carry the transfer intent, and Failed
 * carries display text plus a retryable flag.
 */
package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.UserPreview

sealed interface TapPhase {
    data object Idle : TapPhase

    data object Preparing : TapPhase

    data class Searching(val intent: TransferIntent, val nfcActive: Boolean, val nfcHint: String?) : TapPhase

    data class Paired(val intent: TransferIntent, val recipient: UserPreview) : TapPhase

    data class Failed(val message: String, val recovery: String?, val retryable: Boolean) : TapPhase
}

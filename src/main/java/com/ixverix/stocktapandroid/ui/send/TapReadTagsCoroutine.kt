/*
 * Runs readTagsUntilPaired on the view model as a suspend callable for one transfer intent.
 */
package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.model.TransferIntent

internal class TapReadTagsCoroutine(
    private val model: SendViewModel,
    private val intent: TransferIntent,
) {
    suspend operator fun invoke() {
        model.readTagsUntilPaired(intent)
    }
}

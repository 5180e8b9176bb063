package com.ixverix.stocktapandroid.ui.send

/**
 * Bound no-argument callback that forwards to continueFromAmount.
 */
internal class AmountContinueReference(private val model: SendViewModel) : () -> Unit {
    override fun invoke() = model.continueFromAmount()
}

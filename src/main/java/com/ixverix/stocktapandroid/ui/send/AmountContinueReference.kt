package com.ixverix.stocktapandroid.ui.send

/**
 * Bound no-argument callback that forwards to continueFromAmount.
 */
internal class AmountContinueReference(private val receiver: SendViewModel) : () -> Unit {
    override fun invoke() = (this.receiver as SendViewModel).continueFromAmount()
}

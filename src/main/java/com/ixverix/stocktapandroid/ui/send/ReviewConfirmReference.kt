package com.ixverix.stocktapandroid.ui.send

/**
 * Confirm forwards to confirm.
 */
internal class ReviewConfirmReference(private val receiver: SendViewModel) : () -> Unit {
    override fun invoke() = (this.receiver as SendViewModel).confirm()
}

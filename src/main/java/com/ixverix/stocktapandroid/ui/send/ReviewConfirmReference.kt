package com.ixverix.stocktapandroid.ui.send

/**
 * Confirm forwards to confirm.
 */
internal class ReviewConfirmReference(private val model: SendViewModel) : () -> Unit {
    override fun invoke() = model.confirm()
}

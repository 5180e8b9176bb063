package com.ixverix.stocktapandroid.ui.send

/**
 * Retry on review forwards to retryTap.
 */
internal class ReviewRetryReference(private val model: SendViewModel) : () -> Unit {
    override fun invoke() = model.retryTap()
}

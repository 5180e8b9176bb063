package com.ixverix.stocktapandroid.ui.send

/**
 * Retry on review forwards to retryTap; the arity of zero matches Function0.
 */
internal class ReviewRetryReference(private val receiver: SendViewModel) : () -> Unit {
    override fun invoke() = (this.receiver as SendViewModel).retryTap()
}

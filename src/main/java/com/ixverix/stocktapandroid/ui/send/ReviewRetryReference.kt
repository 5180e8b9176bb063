package com.ixverix.stocktapandroid.ui.send

/**
 * Retry on review forwards to retryTap; the arity of zero matches Function0.
 */
private class ReviewRetryReference(receiver: SendViewModel) : kotlin.jvm.functions.Function0<Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, SendViewModel::class.java, "retryTap", "retryTap()V", 0) {
    override fun invoke() = (this.receiver as SendViewModel).retryTap()
}

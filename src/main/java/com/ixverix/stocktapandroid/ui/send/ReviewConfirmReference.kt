package com.ixverix.stocktapandroid.ui.send

/**
 * Confirm forwards to confirm; the name and descriptor must stay in step.
 */
private class ReviewConfirmReference(receiver: SendViewModel) : kotlin.jvm.functions.Function0<Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, SendViewModel::class.java, "confirm", "confirm()V", 0) {
    override fun invoke() = (this.receiver as SendViewModel).confirm()
}

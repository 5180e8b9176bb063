package com.ixverix.stocktapandroid.ui.send

/**
 * Bound no-argument callback; the name and signature strings must match continueFromAmount.
 */
private class AmountContinueReference(receiver: SendViewModel) : kotlin.jvm.functions.Function0<Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, SendViewModel::class.java, "continueFromAmount", "continueFromAmount()V", 0) {
    override fun invoke() = (this.receiver as SendViewModel).continueFromAmount()
}

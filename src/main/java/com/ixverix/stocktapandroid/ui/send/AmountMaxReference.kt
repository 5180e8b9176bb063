package com.ixverix.stocktapandroid.ui.send

/**
 * Forwards a Max action to useMax on the bound view model.
 */
private class AmountMaxReference(receiver: SendViewModel) : kotlin.jvm.functions.Function0<Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, SendViewModel::class.java, "useMax", "useMax()V", 0) {
    override fun invoke() = (this.receiver as SendViewModel).useMax()
}

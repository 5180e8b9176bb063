package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.model.KeypadKey

/**
 * Binds one SendViewModel so each keypad key press is passed to its key method.
 */
private class AmountKeyReference(receiver: SendViewModel) : kotlin.jvm.functions.Function1<KeypadKey, Unit>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, SendViewModel::class.java, "key", "key(Lcom/ixverix/stocktapandroid/model/KeypadKey;)V", 0) {
    /**
     * The receiver cast holds because the constructor only accepts a SendViewModel.
     */
    override fun invoke(p0: KeypadKey) = (this.receiver as SendViewModel).key(p0)
}

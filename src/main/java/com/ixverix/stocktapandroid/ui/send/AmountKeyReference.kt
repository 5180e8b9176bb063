package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.model.KeypadKey

/**
 * Binds one SendViewModel so each keypad key press is passed to its key method.
 */
internal class AmountKeyReference(private val receiver: SendViewModel) : (KeypadKey) -> Unit {
    /**
     * The receiver cast holds because the constructor only accepts a SendViewModel.
     */
    override fun invoke(p0: KeypadKey) = (this.receiver as SendViewModel).key(p0)
}

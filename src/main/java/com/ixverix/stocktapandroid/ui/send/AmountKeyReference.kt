/*
 * Bound one-argument callback forwarding each KeypadKey it receives to SendViewModel.key.
 */
package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.model.KeypadKey

internal class AmountKeyReference(private val model: SendViewModel) : (KeypadKey) -> Unit {
    override fun invoke(key: KeypadKey) = model.key(key)
}

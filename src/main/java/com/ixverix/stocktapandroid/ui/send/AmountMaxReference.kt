/*
 * Bound no-argument callback that forwards each invocation to SendViewModel.useMax.
 */
package com.ixverix.stocktapandroid.ui.send

internal class AmountMaxReference(private val model: SendViewModel) : () -> Unit {
    override fun invoke() = model.useMax()
}

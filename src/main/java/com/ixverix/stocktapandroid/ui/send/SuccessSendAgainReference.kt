/*
 * Bound no-argument callback that forwards each invocation to SendViewModel.sendAgain.
 */
package com.ixverix.stocktapandroid.ui.send

internal class SuccessSendAgainReference(private val model: SendViewModel) : () -> Unit {
    override fun invoke() = model.sendAgain()
}

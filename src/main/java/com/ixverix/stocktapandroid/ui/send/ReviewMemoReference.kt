/*
 * Bound callback that forwards each memo string unchanged to SendViewModel.updateMemo.
 */
package com.ixverix.stocktapandroid.ui.send

internal class ReviewMemoReference(private val model: SendViewModel) : (String) -> Unit {
    override fun invoke(memo: String) = model.updateMemo(memo)
}

/*
 * Bound callback that forwards each query string unchanged to SendViewModel.updateAssetQuery.
 */
package com.ixverix.stocktapandroid.ui.send

internal class ChooseStockQueryReference(private val model: SendViewModel) : (String) -> Unit {
    override fun invoke(query: String) = model.updateAssetQuery(query)
}

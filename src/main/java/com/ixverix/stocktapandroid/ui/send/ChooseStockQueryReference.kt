package com.ixverix.stocktapandroid.ui.send

/**
 * Passes each asset query text change to updateAssetQuery on the bound view model, unchanged.
 */
internal class ChooseStockQueryReference(private val receiver: SendViewModel) : (String) -> Unit {
    override fun invoke(p0: String) = (this.receiver as SendViewModel).updateAssetQuery(p0)
}

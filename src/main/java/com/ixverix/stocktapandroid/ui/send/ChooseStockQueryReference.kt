package com.ixverix.stocktapandroid.ui.send

/**
 * Passes each asset query text change to updateAssetQuery on the bound view model, unchanged.
 */
private class ChooseStockQueryReference(receiver: SendViewModel) : kotlin.jvm.functions.Function1<String, Unit>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, SendViewModel::class.java, "updateAssetQuery", "updateAssetQuery(Ljava/lang/String;)V", 0) {
    override fun invoke(p0: String) = (this.receiver as SendViewModel).updateAssetQuery(p0)
}

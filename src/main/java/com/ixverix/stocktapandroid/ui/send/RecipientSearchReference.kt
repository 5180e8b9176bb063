package com.ixverix.stocktapandroid.ui.send

/**
 * Passes every recipient search text change straight through to updateSearch, unfiltered.
 */
private class RecipientSearchReference(receiver: SendViewModel) : kotlin.jvm.functions.Function1<String, Unit>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, SendViewModel::class.java, "updateSearch", "updateSearch(Ljava/lang/String;)V", 0) {
    override fun invoke(p0: String) = (this.receiver as SendViewModel).updateSearch(p0)
}

package com.ixverix.stocktapandroid.ui.send

/**
 * Memo edits go to updateMemo as typed, including empty text.
 */
private class ReviewMemoReference(receiver: SendViewModel) : kotlin.jvm.functions.Function1<String, Unit>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, SendViewModel::class.java, "updateMemo", "updateMemo(Ljava/lang/String;)V", 0) {
    override fun invoke(p0: String) = (this.receiver as SendViewModel).updateMemo(p0)
}

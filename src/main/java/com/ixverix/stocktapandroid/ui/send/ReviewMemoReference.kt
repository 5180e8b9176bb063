package com.ixverix.stocktapandroid.ui.send

/**
 * Memo edits go to updateMemo as typed, including empty text.
 */
internal class ReviewMemoReference(private val receiver: SendViewModel) : (String) -> Unit {
    override fun invoke(p0: String) = (this.receiver as SendViewModel).updateMemo(p0)
}

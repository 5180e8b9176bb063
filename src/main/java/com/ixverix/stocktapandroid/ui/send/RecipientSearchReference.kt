package com.ixverix.stocktapandroid.ui.send

/**
 * Passes every recipient search text change straight through to updateSearch, unfiltered.
 */
internal class RecipientSearchReference(private val receiver: SendViewModel) : (String) -> Unit {
    override fun invoke(p0: String) = (this.receiver as SendViewModel).updateSearch(p0)
}

/*
 * Bound callback that forwards each query string unchanged to SendViewModel.updateSearch.
 */
package com.ixverix.stocktapandroid.ui.send

internal class RecipientSearchReference(private val model: SendViewModel) : (String) -> Unit {
    override fun invoke(query: String) = model.updateSearch(query)
}

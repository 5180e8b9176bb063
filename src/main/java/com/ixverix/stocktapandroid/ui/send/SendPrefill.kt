/*
 * Immutable bundle of optional preset values, where each nullable field defaults to null and
 * isRequest defaults to false.
 */
package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.model.TransferAmount
import com.ixverix.stocktapandroid.model.TransferMethod

data class SendPrefill(
    val ticker: String? = null,
    val method: TransferMethod? = null,
    val username: String? = null,
    val amount: TransferAmount? = null,
    val isRequest: Boolean = false,
)

/*
 * Converts an inbound amount object into a TransferAmount, mapping mode through AmountMode.from.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.TransferAmount
import kotlinx.serialization.Serializable

/** Inbound amount: `{ "mode": …, "value": "…" }`, value a decimal string. */
@Serializable
data class AmountDto(
    val mode: String,
    val value: String,
) {
    /**
     * value stays a raw string until model() is called, so decimal parsing happens here.
     */
    fun model(): TransferAmount = TransferAmount(
        mode = AmountMode.from(mode),
        value = decimal(value, "amount.value"),
    )
}

package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.TransferAmount
import kotlinx.serialization.Serializable

/** Outbound amount: `{ "mode": …, "value": "…" }`, value as a plain decimal. */
@Serializable
data class AmountBody(val mode: String, val value: String) {
    /**
     * toPlainString keeps the value out of exponent form, so 1E+3 is sent as "1000".
     */
    constructor(amount: TransferAmount) : this(
        mode = amount.mode.wire,
        value = amount.value.toPlainString(),
    )
}

/*
 * Serializable payload holding a ticker, an AmountBody and a method; recipient ID, request code
 * and memo are optional.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateIntentBody(
    val ticker: String,
    val amount: AmountBody,
    val method: String,
    val recipientID: String? = null,
    val requestCode: String? = null,
    val memo: String? = null,
)

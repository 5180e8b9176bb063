package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

/** Request body for a stock request. */
@Serializable
data class CreateRequestBody(
    val ticker: String,
    val amount: AmountBody,
    val note: String,
)

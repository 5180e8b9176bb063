package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for a stock link: the open intent, its message and the signed authorization. */
@Serializable
data class CreateLinkBody(
    @SerialName("intentID") val intentId: String,
    val message: String,
    val authorization: AuthorizationBody,
)

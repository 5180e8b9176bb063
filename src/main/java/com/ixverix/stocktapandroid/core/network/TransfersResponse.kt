/*
 * Wraps a decoded list of TransferDto entries held under the transfers field.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TransfersResponse(val transfers: List<TransferDto>)

package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.StockRequest
import com.ixverix.stocktapandroid.model.StockRequestStatus
import kotlinx.serialization.Serializable

/** Wire shape of a stock request; note, paidBy and paidTransferID may be absent. */
@Serializable
data class StockRequestDto(
    val id: String,
    val code: String,
    val requester: UserPreviewDto,
    val asset: AssetDto,
    val amount: AmountDto,
    val note: String? = null,
    val createdAt: String,
    val expiresAt: String,
    val status: String,
    val paidBy: UserPreviewDto? = null,
    val paidTransferID: String? = null,
) {
    fun model(): StockRequest = StockRequest(
        id = id,
        code = code,
        requester = requester.model(),
        asset = asset.model(),
        amount = amount.model(),
        note = note,
        createdAt = instant(createdAt, "createdAt"),
        expiresAt = instant(expiresAt, "expiresAt"),
        status = StockRequestStatus.from(status),
        paidBy = paidBy?.model(),
        paidTransferId = paidTransferID,
    )
}

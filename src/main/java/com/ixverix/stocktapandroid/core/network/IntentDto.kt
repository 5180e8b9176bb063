/*
 * Carries a transfer intent as decoded by kotlinx.serialization and turns it into the app's
 * TransferIntent model. Nested DTOs convert themselves through their own model() calls. The string
 * fields for numbers, times, method and status are parsed only when model() runs.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.TransferIntentStatus
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.model.TransferSessionToken
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the JSON: a missing status reads as "open", and missing
 * optional fields read as null.
 */
@Serializable
internal data class IntentDto(
    val id: String,
    val sender: UserPreviewDto,
    val recipient: UserPreviewDto? = null,
    val asset: AssetDto,
    val amount: AmountDto,
    val quotedPrice: String,
    val shares: String,
    val usdValue: String,
    val method: String,
    val session: SessionDto,
    val status: String = "open",
    val transferID: String? = null,
    val requestCode: String? = null,
    val memo: String? = null,
    val createdAt: String,
    val expiresAt: String
) {
    /**
     * Each decimal and instant call receives the field's name along with its text, and a null
     * session value becomes an empty token string.
     */
    fun model(): TransferIntent = TransferIntent(
        id = id,
        sender = sender.model(),
        asset = asset.model(),
        amount = amount.model(),
        quotedPrice = decimal(quotedPrice, "quotedPrice"),
        shares = decimal(shares, "shares"),
        usdValue = decimal(usdValue, "usdValue"),
        method = TransferMethod.from(method),
        session = TransferSessionToken(session.value.orEmpty(), instant(session.expiresAt, "session.expiresAt")),
        recipient = recipient?.model(),
        createdAt = instant(createdAt, "createdAt"),
        expiresAt = instant(expiresAt, "expiresAt"),
        memo = memo,
        status = TransferIntentStatus.from(status),
        transferId = transferID,
        requestCode = requestCode
    )
}

/*
 * Converts a transfer received over the network into the app's Transfer model.
 * kotlinx.serialization fills TransferDto, and model() then builds the result. Nested sender,
 * recipient and asset convert through their own model() calls. Decimal and timestamp strings are
 * parsed by helper functions, and the method and status strings map to enums through from().
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.Transfer
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.model.TransferStatus
import java.math.BigDecimal
import kotlinx.serialization.Serializable

/** Wire format of a transfer. Money amounts are decimal strings. */
@Serializable
data class TransferDto(
    val id: String,
    val intentID: String = "",
    val sender: UserPreviewDto,
    val recipient: UserPreviewDto,
    val asset: AssetDto,
    val shares: String,
    val usdValue: String,
    val pricePerShare: String,
    val method: String,
    val status: String,
    val memo: String? = null,
    val settlementReference: String? = null,
    val feeUSD: String? = null,
    val createdAt: String,
    val confirmedAt: String? = null,
) {
    /**
     * Required amounts and createdAt go through helpers that also receive the field's name.
     * confirmedAt and the fee go through optional helpers. When optionalDecimal returns null for
     * feeUSD, feeUsd falls back to BigDecimal.ZERO, so callers always get a non-null fee.
     */
    fun model(): Transfer = Transfer(
        id = id,
        intentId = intentID,
        sender = sender.model(),
        recipient = recipient.model(),
        asset = asset.model(),
        shares = decimal(shares, "shares"),
        usdValue = decimal(usdValue, "usdValue"),
        pricePerShare = decimal(pricePerShare, "pricePerShare"),
        method = TransferMethod.from(method),
        status = TransferStatus.from(status),
        createdAt = instant(createdAt, "createdAt"),
        confirmedAt = optionalInstant(confirmedAt),
        settlementReference = settlementReference,
        feeUsd = optionalDecimal(feeUSD) ?: BigDecimal.ZERO,
        memo = memo,
    )
}

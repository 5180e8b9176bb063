/*
 * Collects a transfer still being composed, where recipient and memo may be null, unlike in
 * Transfer.
 */
package com.ixverix.stocktapandroid.model

data class TransferDraft(
    val sender: UserPreview,
    val asset: Asset,
    val amount: TransferAmount,
    val method: TransferMethod,
    val recipient: UserPreview?,
    val memo: String?
)

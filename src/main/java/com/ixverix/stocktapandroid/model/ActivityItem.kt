/*
 * Turns either a transfer or a created StockLink into one display row for an activity feed. The
 * two companion factories are the only builders: the transfer factory chooses a kind from the
 * method and from whether the viewer sent it, and the link factory maps link status onto
 * TransferStatus. The display getters then read kind.isOutgoing to choose "to" or "from" wording
 * and a minus or plus sign.
 */
package com.ixverix.stocktapandroid.model

import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import java.math.BigDecimal
import java.time.Instant

data class ActivityItem(
    val id: String,
    val kind: ActivityKind,
    val date: Instant,
    val asset: Asset,
    val counterparty: UserPreview?,
    val shares: BigDecimal,
    val usdValue: BigDecimal,
    val status: TransferStatus,
    val transferId: String?,
    val linkCode: String?,
    val method: TransferMethod,
) {
    val title: String
        get() = when (kind) {
            ActivityKind.SENT -> "Sent ${asset.ticker}"
            ActivityKind.RECEIVED -> "Received ${asset.ticker}"
            ActivityKind.LINK_CREATED -> "StockLink · ${asset.ticker}"
            ActivityKind.LINK_CLAIMED -> "Claimed ${asset.ticker}"
            ActivityKind.REQUEST_SENT -> "Requested ${asset.ticker}"
            ActivityKind.REQUEST_PAID -> "Paid request · ${asset.ticker}"
        }

    val counterpartyText: String?
        get() {
            // A counterparty takes priority, so a RECEIVED row reads "from " plus the handle.
            // Without one, only LINK_CREATED gets "via link" and every other kind gives null.
            counterparty?.let { return if (kind.isOutgoing) "to ${it.handle}" else "from ${it.handle}" }
            if (kind == ActivityKind.LINK_CREATED) return "via link"
            return null
        }

    val signedUsdText: String
        get() {
            // The sign comes from the kind, not the value. Because abs() drops any stored sign, a
            // negative usdValue on a RECEIVED row still shows "+".
            val magnitude = MoneyFormatter.usd(usdValue.abs())
            return (if (kind.isOutgoing) "-" else "+") + magnitude
        }

    companion object {
        fun from(transfer: Transfer, viewerId: String): ActivityItem {
            // Any viewer who is not the sender is treated as the recipient, so the row gets an
            // incoming kind and the sender as counterparty.
            val isSender = transfer.sender.id == viewerId
            val kind = when (transfer.method) {
                TransferMethod.TAP, TransferMethod.SCAN, TransferMethod.USERNAME ->
                    if (isSender) ActivityKind.SENT else ActivityKind.RECEIVED
                // A LINK transfer seen by its recipient becomes LINK_CLAIMED. A REQUEST the viewer
                // sent becomes REQUEST_PAID. REQUEST_SENT and LINK_CREATED never come out of this
                // factory.
                TransferMethod.LINK -> if (isSender) ActivityKind.SENT else ActivityKind.LINK_CLAIMED
                TransferMethod.REQUEST -> if (isSender) ActivityKind.REQUEST_PAID else ActivityKind.RECEIVED
            }
            // The "act_" prefix keeps these ids apart from the "link_" ids built below. The date
            // prefers confirmation time and falls back to creation time.
            return ActivityItem(
                id = "act_${transfer.id}",
                kind = kind,
                date = transfer.confirmedAt ?: transfer.createdAt,
                asset = transfer.asset,
                counterparty = if (isSender) transfer.recipient else transfer.sender,
                shares = transfer.shares,
                usdValue = transfer.usdValue,
                status = transfer.status,
                transferId = transfer.id,
                linkCode = null,
                method = transfer.method,
            )
        }

        fun from(link: StockLink): ActivityItem {
            val status = when (link.status) {
                // An unclaimed ACTIVE link reads as PENDING, and a CLAIMED one as CONFIRMED.
                StockLinkStatus.ACTIVE -> TransferStatus.PENDING
                StockLinkStatus.CLAIMED -> TransferStatus.CONFIRMED
                StockLinkStatus.EXPIRED -> TransferStatus.EXPIRED
                StockLinkStatus.CANCELLED -> TransferStatus.CANCELLED
            }
            // Link rows have no counterparty, so counterpartyText shows "via link". Their value is
            // the dollar amount fixed when the link was created.
            return ActivityItem(
                id = "link_${link.id}",
                kind = ActivityKind.LINK_CREATED,
                date = link.createdAt,
                asset = link.asset,
                counterparty = null,
                shares = link.shares,
                usdValue = link.usdValueAtCreation,
                status = status,
                transferId = null,
                linkCode = link.code,
                method = TransferMethod.LINK,
            )
        }
    }
}

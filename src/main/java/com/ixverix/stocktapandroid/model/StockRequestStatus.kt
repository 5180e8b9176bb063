package com.ixverix.stocktapandroid.model

/** Lifecycle of a [StockRequest]; [wire] is the serialized value, [label] the display text. */
enum class StockRequestStatus(val wire: String, val label: String) {
    OPEN("open", "Open"),
    PAID("paid", "Paid"),
    DECLINED("declined", "Declined"),
    EXPIRED("expired", "Expired");

    companion object {
        /**
         * Unknown or null wire values fall back to OPEN instead of throwing, so an unrecognised
         * status is treated as open.
         */
        fun from(raw: String?): StockRequestStatus =
            entries.firstOrNull { it.wire == raw } ?: OPEN
    }
}

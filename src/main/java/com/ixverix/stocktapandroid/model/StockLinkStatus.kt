package com.ixverix.stocktapandroid.model

/** Lifecycle of a [StockLink]; [wire] is the serialized value, [label] the display text. */
enum class StockLinkStatus(val wire: String, val label: String) {
    ACTIVE("active", "Active"),
    CLAIMED("claimed", "Claimed"),
    EXPIRED("expired", "Expired"),
    CANCELLED("cancelled", "Cancelled");

    companion object {
        /**
         * Unknown or null wire values fall back to ACTIVE rather than failing, so a new server
         * status reads as active here.
         */
        fun from(raw: String?): StockLinkStatus =
            entries.firstOrNull { it.wire == raw } ?: ACTIVE
    }
}

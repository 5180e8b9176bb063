package com.ixverix.stocktapandroid.model

/**
 * The instrument class, with its lowercase wire string and display label.
 */
enum class AssetKind(val wire: String, val label: String) {
    STOCK("stock", "Stock"),
    ETF("etf", "ETF");

    companion object {
        /**
         * Unknown or differently cased wire strings fall back to STOCK rather than failing, so a
         * bad value never throws.
         */
        fun from(raw: String): AssetKind = entries.firstOrNull { it.wire == raw } ?: STOCK
    }
}

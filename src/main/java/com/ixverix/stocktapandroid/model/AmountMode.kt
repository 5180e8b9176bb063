package com.ixverix.stocktapandroid.model

/** How the keypad value is interpreted — always entered in USD or shares, never both at once. */
enum class AmountMode(val wire: String, val label: String, val maxFractionDigits: Int) {
    /**
     * wire is the stored/sent value; label is shown to users.
     */
    USD("usd", "USD", 2),
    SHARES("shares", "Shares", 4);

    companion object {
        /**
         * Unknown or null values fall back to USD.
         */
        fun from(raw: String?): AmountMode = entries.firstOrNull { it.wire == raw } ?: USD
    }
}

package com.ixverix.stocktapandroid.model

/**
 * The wire strings must match the server exactly; from() compares them case-sensitively.
 */
enum class TransferIntentStatus(val wire: String) {
    OPEN("open"),
    EXECUTED("executed"),
    CANCELLED("cancelled"),
    EXPIRED("expired");

    companion object {
        /** Unknown or missing wire values fall back to OPEN. */
        fun from(raw: String?): TransferIntentStatus = entries.firstOrNull { it.wire == raw } ?: OPEN
    }
}

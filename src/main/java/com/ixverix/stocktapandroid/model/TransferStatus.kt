/*
 * Maps a transfer's status wire strings to enum values with display labels, and sorts each value
 * into terminal or successful.
 */
package com.ixverix.stocktapandroid.model

enum class TransferStatus(val wire: String, val label: String) {
    PENDING("pending", "Pending"),
    SUBMITTED("submitted", "Processing"),
    CONFIRMED("confirmed", "Confirmed"),
    FAILED("failed", "Failed"),
    CANCELLED("cancelled", "Cancelled"),
    EXPIRED("expired", "Expired");

    val isTerminal: Boolean get() = this == CONFIRMED || this == FAILED || this == CANCELLED || this == EXPIRED

    /**
     * Only CONFIRMED counts as success, so FAILED, CANCELLED and EXPIRED are terminal but not
     * successful.
     */
    val isSuccess: Boolean get() = this == CONFIRMED

    companion object {
        /** Unknown or missing wire values fall back to PENDING. */
        fun from(raw: String?): TransferStatus = entries.firstOrNull { it.wire == raw } ?: PENDING
    }
}

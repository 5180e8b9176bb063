/*
 * Describes a wallet's account, device key fingerprint and registered devices, with a shortened
 * fingerprint for display.
 */
package com.ixverix.stocktapandroid.model

data class Wallet(
    val accountId: String,
    val deviceKeyFingerprint: String,
    val isHardwareBacked: Boolean,
    val isRegistered: Boolean,
    val devices: List<RegisteredDevice>,
) {
    val custodyLabel: String get() = "StockTap ledger"

    /**
     * Over 12 characters, this keeps the first 8, then "…", then the last 4.
     */
    val shortFingerprint: String
        get() = if (deviceKeyFingerprint.length <= 12) deviceKeyFingerprint
        else deviceKeyFingerprint.take(8) + "…" + deviceKeyFingerprint.takeLast(4)
}

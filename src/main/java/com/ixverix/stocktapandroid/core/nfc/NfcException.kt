package com.ixverix.stocktapandroid.core.nfc

/**
 * NFC failures, each carrying a plain-English message for the user.
 */
sealed class NfcException(message: String) : Exception(message) {

    /** NFC isn't available on this device. */
    class Unavailable : NfcException("NFC isn't available on this device.")

    /** NFC is present but switched off. */
    class Disabled : NfcException(
        "NFC is turned off. Enable it in Settings to tap."
    )

    /** The tag can't be written. */
    class NotWritable : NfcException("This tag can't be written.")

    /** The tag did not carry the expected payload. */
    class InvalidPayload : NfcException("That tag doesn't carry a StockTap code.")

    /** Any other failure, described by [detail]. */
    class Failed(detail: String) : NfcException(detail)
}

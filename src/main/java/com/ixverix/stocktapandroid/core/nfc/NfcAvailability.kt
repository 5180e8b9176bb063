package com.ixverix.stocktapandroid.core.nfc

/**
 * A compact description of NFC hardware/system state.
 */
enum class NfcAvailability(val isAvailable: Boolean) {
    AVAILABLE(true),
    /**
     * Hardware present but off; unlike UNSUPPORTED, enabling it in Settings fixes this.
     */
    DISABLED(false),
    UNSUPPORTED(false),
}

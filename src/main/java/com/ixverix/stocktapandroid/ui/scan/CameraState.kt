package com.ixverix.stocktapandroid.ui.scan

/**
 * Represents the current state of the scanning camera.
 */
enum class CameraState {
    /**
     * Camera permission has been requested and no answer has arrived yet.
     */
    REQUESTING,
    DENIED,
    UNAVAILABLE,
    READY
}

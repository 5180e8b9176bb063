/*
 * Raised when the device signing key or its output can't be used.
 */
package com.ixverix.stocktapandroid.core.security

class DeviceKeyException(message: String) : Exception(message)

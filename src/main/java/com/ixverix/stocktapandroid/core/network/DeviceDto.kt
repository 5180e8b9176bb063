package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.RegisteredDevice
import kotlinx.serialization.Serializable

/** Wire shape of a registered device; deviceName and lastUsedAt may be absent. */
@Serializable
data class DeviceDto(
    val id: String,
    val fingerprint: String,
    val hardwareBacked: Boolean,
    val deviceName: String? = null,
    val createdAt: String,
    val lastUsedAt: String? = null,
) {
    fun model(): RegisteredDevice = RegisteredDevice(
        id = id,
        fingerprint = fingerprint,
        hardwareBacked = hardwareBacked,
        deviceName = deviceName,
        createdAt = instant(createdAt, "createdAt"),
        lastUsedAt = optionalInstant(lastUsedAt),
    )
}

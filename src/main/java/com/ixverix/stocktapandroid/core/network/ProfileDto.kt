/*
 * Decodes a profile payload into UserProfile and RegisteredDevice models; only id and createdAt
 * lack defaults, so only they must be present.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.RegisteredDevice
import com.ixverix.stocktapandroid.model.UserProfile
import kotlinx.serialization.Serializable

@Serializable
data class ProfileDto(
    val id: String,
    val username: String = "",
    val displayName: String = "",
    val avatarURL: String? = null,
    val isVerified: Boolean = false,
    val createdAt: String,
    val devices: List<DeviceDto>? = null,
) {
    /**
     * Parses createdAt via instant, tagged with its field name.
     */
    fun profile() = UserProfile(
        id = id,
        username = username,
        displayName = displayName,
        avatarUrl = avatarURL,
        createdAt = instant(createdAt, "createdAt"),
        isVerified = isVerified,
    )

    /**
     * Absent or null devices yields an empty list.
     */
    fun registeredDevices(): List<RegisteredDevice> = (devices ?: emptyList()).map(DeviceDto::model)
}

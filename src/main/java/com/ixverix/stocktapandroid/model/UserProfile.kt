package com.ixverix.stocktapandroid.model

import java.time.Instant

/// A user's full profile. The handle is the username prefixed with `@`.
data class UserProfile(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val createdAt: Instant,
    val isVerified: Boolean,
) {
    /**
     * An empty username makes the handle a bare "@".
     */
    val hasUsername: Boolean get() = username.isNotEmpty()
    val handle: String get() = "@$username"
    /**
     * Copies only the public fields; createdAt and isVerified are dropped.
     */
    val preview: UserPreview get() = UserPreview(id, username, displayName, avatarUrl)
}

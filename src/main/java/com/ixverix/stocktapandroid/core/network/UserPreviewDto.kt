/*
 * Holds a serializable user preview whose avatarURL may be missing from the payload, in which case
 * it decodes to null.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.UserPreview
import kotlinx.serialization.Serializable

@Serializable
data class UserPreviewDto(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarURL: String? = null,
) {
    /**
     * Copies the four fields in order into the UserPreview model.
     */
    fun model() = UserPreview(id, username, displayName, avatarURL)
}

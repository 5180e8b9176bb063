/*
 * Carries a user's public identity and derives a handle, initials and a profile link from its
 * username and display name.
 */
package com.ixverix.stocktapandroid.model

import com.ixverix.stocktapandroid.core.deeplinks.StockTapLinkBuilder

/// Lightweight public identity of a user.
data class UserPreview(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
) {
    val handle: String get() = "@$username"

    val initials: String
        get() {
            // First letters of the first two non-blank words: "ada mae lee" gives "AM"; with no
            // words, the username's first letter is used.
            val letters = displayName.split(" ").filter { it.isNotBlank() }.take(2)
                .map { it.first().uppercaseChar() }
            return if (letters.isEmpty()) username.take(1).uppercase() else letters.joinToString("")
        }

    val profileUrl: String get() = StockTapLinkBuilder.profile(username)

    companion object {
        val escrow = UserPreview(id = "escrow", username = "stocktap", displayName = "StockLink escrow", avatarUrl = null)
    }
}

package com.ixverix.stocktapandroid.core.auth

/**
 * The third-party identity provider used for sign-in, with its wire value and button title.
 */
enum class AuthProvider(
    val wire: String,
    val title: String,
) {
    /**
     * The wire value is what gets sent; the title is only the button label.
     */
    APPLE("apple", "Continue with Apple"),
    GOOGLE("google", "Continue with Google"),
}

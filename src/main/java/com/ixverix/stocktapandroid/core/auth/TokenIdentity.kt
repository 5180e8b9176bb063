package com.ixverix.stocktapandroid.core.auth

/** Id, email and name pulled from a token. */
data class TokenIdentity(
    val id: String,
    val email: String?,
    val name: String?,
)

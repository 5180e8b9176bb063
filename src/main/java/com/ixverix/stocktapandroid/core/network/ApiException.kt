package com.ixverix.stocktapandroid.core.network

/** A failure from the StockTap API. Every message is human-readable. */
sealed class ApiException(message: String) : Exception(message) {
    /** No usable response from the server. */
    class Transport(@Suppress("unused") val detail: String) :
        ApiException("You're offline. Check your connection and try again.")

    /** Session expired. */
    data object Unauthorized :
        ApiException("Your session has expired. Please sign in again.")

    /** A structured error returned by the server. */
    class Server(
        val status: Int,
        val code: String,
        val serverMessage: String?,
        val detail: String?,
    ) : ApiException(serverMessage ?: "$code ($status)")

    /** A response whose body didn't match the expected shape. */
    class Decoding(@Suppress("unused") val detail: String) :
        ApiException("We couldn't read the server's response.")

    /** The resolved endpoint wasn't a valid URL. */
    data object InvalidUrl : ApiException("Invalid request.")
}

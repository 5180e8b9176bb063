/*
 * Sealed hierarchy of sign-in and account failures; each subtype either fixes its user-facing
 * message or passes the given text through unchanged.
 */
package com.ixverix.stocktapandroid.core.auth

/** One sign-in/account failure with a user-facing message. */
sealed class AuthException(message: String) : Exception(message) {
    class InvalidUsername(reason: String) : AuthException(reason)
    class UsernameTaken(name: String) : AuthException("@$name is already taken.")
    class NoSession : AuthException("You're signed out.")
    class Cancelled : AuthException("Sign-in was cancelled.")
    class Misconfigured : AuthException("The sign-in service is misconfigured for this build.")
    class Backend(detail: String) : AuthException(detail)
}

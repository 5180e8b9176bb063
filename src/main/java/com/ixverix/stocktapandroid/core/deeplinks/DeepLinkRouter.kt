/*
 * Turns an incoming link into a DeepLink: sign-in redirects by scheme prefix, custom-scheme links
 * by host plus first path segment, and web links by an allowed host plus two path segments. route
 * then validates the value for each kind, and any failed check makes the whole link parse to null.
 */
package com.ixverix.stocktapandroid.core.deeplinks

import android.net.Uri
import com.ixverix.stocktapandroid.core.util.parseDecimal
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.TransferAmount
import com.ixverix.stocktapandroid.model.TransferSessionToken
import com.ixverix.stocktapandroid.model.Username
import java.util.Locale

/** Parses an incoming link (custom scheme or universal/app link) into a [DeepLink]. */
object DeepLinkRouter {
    private val universalHosts = setOf(StockTapLinkBuilder.HOST, "www.${StockTapLinkBuilder.HOST}")

    /** `text` may be null (a launch with no data) or a malformed string; both parse to null. */
    fun parse(text: String?): DeepLink? {
        val raw = text?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return try {
            parse(Uri.parse(raw))
        } catch (e: Exception) {
            null
        }
    }

    fun parse(uri: Uri): DeepLink? {
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme.startsWith("rork-")) return DeepLink.AuthCallback(code = uri.getQueryParameter("code"))
        if (scheme == StockTapLinkBuilder.SCHEME) return route(uri.host?.lowercase() ?: return null, uri.pathSegments.firstOrNull(), uri)
        if (scheme != "https" && scheme != "http") return null
        if (uri.host?.lowercase() !in universalHosts) return null
        // Empty segments are dropped before counting; anything past the second segment is ignored.
        val seg = uri.pathSegments.filter { it.isNotEmpty() }
        if (seg.size < 2) return null
        val kind = when (seg[0].lowercase()) {
            "u", "user" -> "user"
            "t", "tap" -> "tap"
            "send" -> "send" // prefilled Send To
            "c", "claim" -> "claim"
            "r", "request" -> "request"
            else -> return null
        }
        return route(kind, seg[1], uri)
    }

    /** A link code is 6–64 chars of [A-Za-z0-9-_]. */
    fun isValidCode(code: String): Boolean = code.length in 6..64 && code.all { (it.isLetterOrDigit() && it < '\u0080') || it == '-' || it == '_' }

    private fun route(kind: String, value: String?, uri: Uri): DeepLink? {
        if (value.isNullOrEmpty()) return null
        return when (kind) {
            "user" -> {
                val username = Username.parse(value) ?: return null
                val token = uri.getQueryParameter("rt")
                // An rt that fails the token format rejects the whole user link rather than just
                // dropping the token.
                if (token != null && !TransferSessionToken.isValidFormat(token)) return null
                DeepLink.User(username, token)
            }
            "tap" -> if (TransferSessionToken.isValidFormat(value)) DeepLink.TapSession(value) else null
            "send" -> Username.parse(value)?.let { DeepLink.Send(it, prefill(uri)) }
            "claim" -> if (isValidCode(value)) DeepLink.Claim(value) else null
            "request" -> if (isValidCode(value)) DeepLink.Request(value) else null
            else -> null
        }
    }

    private fun prefill(uri: Uri): DeepLinkSendPrefill {
        // A bad asset only leaves the ticker null; brk.b becomes BRK.B, while a seven-letter value
        // is dropped.
        val ticker = uri.getQueryParameter("asset")?.uppercase()?.takeIf { it.length in 1..6 && it.all { c -> c.isLetter() || c == '.' } }
        // Zero or negative amounts yield no amount; mode defaults to usd when the parameter is
        // absent.
        val amount = parseDecimal(uri.getQueryParameter("amount"))
            ?.takeIf { it.signum() > 0 }
            ?.let { TransferAmount(AmountMode.from(uri.getQueryParameter("mode") ?: "usd"), it) }
        return DeepLinkSendPrefill(ticker, amount)
    }
}

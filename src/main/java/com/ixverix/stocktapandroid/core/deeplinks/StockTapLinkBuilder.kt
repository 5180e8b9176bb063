/*
 * Turns each DeepLink variant into an https URL on HOST, made of a short path prefix, the link's
 * identifier and optional query parameters; the one-variant helpers below build their variant and
 * delegate to url.
 */
package com.ixverix.stocktapandroid.core.deeplinks

import android.net.Uri
import com.ixverix.stocktapandroid.core.util.plain
import com.ixverix.stocktapandroid.model.TransferAmount

/** Universal-link builders for sharing. */
object StockTapLinkBuilder {

    const val SCHEME: String = "stocktap"
    const val HOST: String = "links.example"

    fun url(link: DeepLink): String {
        val builder = Uri.Builder().scheme("https").authority(HOST)
        // AuthCallback returns early with the bare host URL and never reaches the builder.
        when (link) {
            is DeepLink.User -> {
                builder.appendPath("u").appendPath(link.username)
                link.receiveToken?.let { builder.appendQueryParameter("rt", it) }
            }
            is DeepLink.Send -> {
                builder.appendPath("send").appendPath(link.username)
                appendPrefill(builder, link.prefill)
            }
            is DeepLink.TapSession -> builder.appendPath("t").appendPath(link.token)
            is DeepLink.Claim -> builder.appendPath("claim").appendPath(link.code)
            is DeepLink.Request -> builder.appendPath("r").appendPath(link.code)
            is DeepLink.AuthCallback -> return "https://$HOST"
        }
        return builder.build().toString()
    }

    fun profile(username: String): String = url(DeepLink.User(username, null))

    fun tapSession(token: String): String = url(DeepLink.TapSession(token))

    fun claim(code: String): String = url(DeepLink.Claim(code))

    fun request(code: String): String = url(DeepLink.Request(code))

    private fun appendPrefill(builder: Uri.Builder, prefill: DeepLinkSendPrefill) {
        // asset is added independently of amount.
        prefill.ticker?.let { builder.appendQueryParameter("asset", it) }
        // amount and mode are added together, so a link carries both or neither.
        prefill.amount?.let {
            builder.appendQueryParameter("amount", it.value.plain())
            builder.appendQueryParameter("mode", it.mode.wire)
        }
    }
}

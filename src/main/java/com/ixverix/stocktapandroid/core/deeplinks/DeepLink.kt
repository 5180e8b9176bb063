package com.ixverix.stocktapandroid.core.deeplinks

/**
 * What the app was opened with, as parsed by [DeepLinkRouter].
 */
sealed interface DeepLink {
    /** `stocktap://send/<user>` / universal `/send/<user>` — open Send To prefilled to that person. */
    data class Send(val username: String, val prefill: DeepLinkSendPrefill) : DeepLink

    /** `stocktap://user/<user>` / universal `/user/<user>` or `/u/<user>`, with an optional `rt` receive token. */
    data class User(val username: String, val receiveToken: String?) : DeepLink

    /** `stocktap://tap/<sessionToken>` / universal `/tap/<sessionToken>` or `/t/<sessionToken>`. */
    data class TapSession(val token: String) : DeepLink

    /** `stocktap://claim/<code>` / universal `/claim/<code>` or `/c/<code>` — a claim link. */
    data class Claim(val code: String) : DeepLink

    /** `stocktap://request/<code>` / universal `/request/<code>` or `/r/<code>` — a payment request. */
    data class Request(val code: String) : DeepLink

    /** Sign-in redirect on a `rork-` scheme, carrying the `code` query parameter. */
    data class AuthCallback(val code: String?) : DeepLink
}

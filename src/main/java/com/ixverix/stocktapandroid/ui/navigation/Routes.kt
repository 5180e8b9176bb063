/*
 * Route patterns and builder functions for the app's navigation destinations. Each constant is a
 * template whose braced parts name the arguments that destination reads. Each builder fills the
 * matching template with a real value and runs free text through Uri.encode, so a slash or space
 * in a code or ticker stays inside one path segment. The send builder turns a SendPrefill into the
 * query string that the SEND pattern expects.
 */
package com.ixverix.stocktapandroid.ui.navigation

import android.net.Uri
import com.ixverix.stocktapandroid.ui.send.SendPrefill

object Routes {
    const val MAIN = "main"
    const val SEND = "send?ticker={ticker}&method={method}&username={username}&amount={amount}&mode={mode}&request={request}"
    const val TRANSFER = "transfer/{id}"
    const val HOLDING = "holding/{ticker}"
    const val SCAN = "scan"
    const val RECEIVE = "receive"
    const val STOCK_LINK = "link/{code}"
    const val JOIN_TAP = "tap/{token}"
    const val CLAIM = "claim/{code}"
    const val PAY_REQUEST = "request/{code}"
    const val APPEARANCE = "profile/appearance"
    const val NOTIFICATIONS = "profile/notifications"
    const val DEVICES = "profile/devices"
    const val ABOUT = "profile/about"
    const val DISPLAY_NAME = "profile/name"
    const val SECURITY = "profile/security"

    fun holding(ticker: String) = "holding/${Uri.encode(ticker)}"
    fun transfer(id: String) = "transfer/${Uri.encode(id)}"
    fun stockLink(code: String) = "link/${Uri.encode(code)}"
    fun joinTap(token: String) = "tap/${Uri.encode(token)}"
    fun claim(code: String) = "claim/${Uri.encode(code)}"
    fun payRequest(code: String) = "request/${Uri.encode(code)}"
    /**
     * A missing field becomes an empty query value rather than being dropped, so every SEND
     * argument is always present. For example, a prefill with only username "a b" and isRequest
     * false yields send?ticker=&method=&username=a%20b&amount=&mode=&request=false.
     */
    fun send(prefill: SendPrefill): String =
        "send?ticker=${Uri.encode(prefill.ticker ?: "")}" +
            "&method=${prefill.method?.wire ?: ""}" +
            "&username=${Uri.encode(prefill.username ?: "")}" +
            "&amount=${prefill.amount?.value?.toPlainString().orEmpty()}" +
            "&mode=${prefill.amount?.mode?.wire.orEmpty()}" +
            "&request=${prefill.isRequest}"
}

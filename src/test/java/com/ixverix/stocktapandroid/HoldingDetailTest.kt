/*
 * Drives the holding detail screen for AAPL end to end and confirms that each chart range is
 * fetched. For this test a CookieHandler subclass is installed as the JVM default. Every
 * HttpURLConnection request then passes through it and its URL is recorded, so the test sees the
 * chart requests from outside the app. The finally block removes it, so later tests run without
 * it.
 */
package com.ixverix.stocktapandroid

import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import java.net.CookieHandler
import java.net.URI
import java.time.Instant
import java.util.Collections
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HoldingDetailTest {
    @get:Rule val rule = phoneRule()

    /** Notes every URL the app's HTTP stack requests (the JVM's HttpURLConnection asks the cookie handler each time). */
    private class Requests : CookieHandler() {
        // Network calls record URLs from background threads while the test reads the list, so the
        // list is synchronized.
        val urls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        // Only records the URL and hands back no cookies.
        override fun get(uri: URI, headers: Map<String, List<String>>): Map<String, List<String>> { urls += uri.toString(); return emptyMap() }
        override fun put(uri: URI, headers: Map<String, List<String>>) {}
    }

    @Test fun holdingDetailShowsPriceChartAndLoadsEachRange() {
        val phone = Phone(rule)
        phone.onboard(StandIns.newUser("hd"))
        val requests = Requests()
        CookieHandler.setDefault(requests)
        try {
            phone.tap("Apple Inc.")
            phone.waitFor("Your position")
            val aapl = StandIns.backend.assets.first { it.ticker == "AAPL" }
            val now = Instant.now()
            // Prices tick once a minute, so the price of this minute or the previous one counts as
            // live.
            phone.until("the live AAPL price shows") {
                listOf(now, now.minusSeconds(60)).any { phone.has(MoneyFormatter.usd(StandIns.backend.price(aapl, it))) }
            }
            listOf("10 shares", "Market value", "About Apple Inc.", "Send AAPL").forEach { phone.waitFor(it) }
            for (range in listOf("1D", "1W", "1M", "1Y")) {
                // 1D is not tapped; the screen is expected to load it on open.
                if (range != "1D") phone.tap(range)
                phone.until("the $range chart loads") {
                    // A range counts as loaded once a request for that symbol and range was made
                    // and neither the loading text nor the unavailable text shows.
                    requests.urls.any { "symbol=AAPL" in it && "range=$range" in it } &&
                        !phone.has("Loading prices") && !phone.has("isn't available")
                }
            }
        } finally {
            CookieHandler.setDefault(null)
        }
    }
}

package com.ixverix.stocktapandroid

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import java.math.BigDecimal
import java.math.RoundingMode.HALF_EVEN
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = phoneRule()

    /** The header value, day change and each holding's value, from the backend's prices at [time]. */
    private fun expectedTexts(time: Instant): List<String> {
        val backend = StandIns.backend
        var total = BigDecimal.ZERO
        var change = BigDecimal.ZERO
        val rows = backend.startingHoldings.map { (ticker, qty) ->
            val asset = backend.assets.first { it.ticker == ticker }
            val price = backend.price(asset, time)
            // The close is the price one minute before midnight, UTC, of the given day, since
            // truncating an Instant to days works in UTC.
            val close = backend.price(asset, time.truncatedTo(ChronoUnit.DAYS).minusSeconds(60))
            // Each row is rounded to cents, half-even, before it is added, matching the rounded
            // values shown per row.
            val value = qty.multiply(price).setScale(2, HALF_EVEN)
            total += value
            change += qty.multiply(price - close).setScale(2, HALF_EVEN)
            MoneyFormatter.usd(value)
        }
        // The day change is taken relative to the value at the close. For example, a total of
        // 1,100 with a change of 100 gives 100 / 1,000 = 0.1000.
        val fraction = change.divide(total - change, 4, HALF_EVEN)
        return listOf(MoneyFormatter.usd(total), "${MoneyFormatter.signedUsd(change)} (${MoneyFormatter.percent(fraction)})") + rows
    }

    @Test fun homeShowsPortfolioHoldingsAndRecentActivityAndRefreshes() {
        val phone = Phone(rule)
        val me = StandIns.newUser("hal")
        phone.onboard(me)
        phone.waitFor("10 AAPL")
        listOf("Apple Inc.", "25 NVDA", "4 VOO", "Your latest sends and receives will appear here.").forEach { phone.waitFor(it) }
        // Prices tick once a minute: the app's numbers come from this minute's quotes or the last one's.
        val now = Instant.now()
        phone.until("the portfolio value, day change and row values show") {
            listOf(now, now.minusSeconds(60)).any { t -> expectedTexts(t).all(phone::has) }
        }

        val sender = StandIns.newUser("bea")
        // The NVDA row must move from 25 to 27 only after a pull to refresh.
        sendOverHttp(sender, me, "NVDA", "2")
        pullToRefresh(rule)
        phone.waitFor("27 NVDA")
        phone.waitFor("Received NVDA")
        phone.waitFor("from @$sender")
        phone.tap("See all")
        // Once "Portfolio" is gone, the app has left Home for the Activity tab.
        phone.until("the Activity tab shows") { !phone.has("Portfolio") }
    }

    @Test fun hideBalanceMasksAmountsUntilShown() {
        val phone = Phone(rule)
        phone.onboard(StandIns.newUser("hid"))
        phone.waitFor("10 AAPL")
        // Reads the first line on screen that starts with "$", so it can be compared after
        // unmasking.
        val value = { phone.screen().lines().first { it.startsWith("$") } }
        val shown = value()
        rule.onNodeWithContentDescription("Hide balance").performClick()
        // Masked means no "$" appears anywhere on screen.
        phone.until("the balance is masked") { phone.has("••••••") && !phone.has("$") }
        rule.onNodeWithContentDescription("Show balance").performClick()
        // Unmasking must bring back exactly the text shown before.
        phone.until("the balance shows again") { phone.has(shown) && !phone.has("••••") }
    }
}

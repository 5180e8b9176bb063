/*
 * Onboards a user, opens their receive screen from the handle on Home, and checks the profile link
 * three ways: the copy button puts it on the clipboard, Share starts a chooser whose wrapped
 * intent carries the invitation text, and DeepLinkRouter parses the link back to that user with no
 * second value.
 */
package com.ixverix.stocktapandroid

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ixverix.stocktapandroid.core.deeplinks.DeepLink
import com.ixverix.stocktapandroid.core.deeplinks.DeepLinkRouter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    @get:Rule val rule = phoneRule()

    @Test fun receiveShowsProfileLinkThatParsesBackToTheUser() {
        val phone = Phone(rule)
        val me = StandIns.newUser("rae")
        phone.onboard(me)
        phone.tap("@$me")
        phone.waitFor("Share my code")
        val url = "https://links.example/u/$me"
        phone.waitFor("links.example/u/$me")

        rule.onNodeWithContentDescription("Copy link").performClick()
        val clipboard = phone.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clipboard.primaryClip?.getItemAt(0)?.text?.toString())
        phone.tap("Share my code")
        // The started activity is the chooser; the share text sits in the intent it wraps under
        // EXTRA_INTENT.
        val shared = shadowOf(phone.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Send me stock on StockTap: $url", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(DeepLink.User(me, null), DeepLinkRouter.parse(url))
    }
}

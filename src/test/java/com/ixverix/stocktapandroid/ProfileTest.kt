/*
 * Onboards a user, then visits each Profile page through the hub: renames the display name, turns
 * off the send confirmation, picks Dark, turns off one notification, and checks those choices were
 * persisted in PreferencesStore. It also checks the Devices and About pages, and that Sign out
 * clears the tokens and returns to the welcome step.
 */
package com.ixverix.stocktapandroid

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.ixverix.stocktapandroid.core.util.AppearanceMode
import com.ixverix.stocktapandroid.core.util.PreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BiometricStub

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = phoneRule()

    @Test fun settingsApplyAndSignOutStartsAtWelcome() {
        BiometricStub.enable()
        val phone = Phone(rule)
        val user = StandIns.newUser("pro")
        phone.onboard(user)
        val graph = StockTapApplication.graph(phone.activity)
        // Each page is opened from the hub, so every visit taps Profile first.
        fun open(row: String) { phone.tap("Profile"); phone.tap(row) }
        fun back() = phone.activity.onBackPressedDispatcher.onBackPressed()

        open("Display name")
        phone.waitFor("This is the name people see")
        phone.type("Pro Renamed")
        phone.tap("Save")
        // The hub shows the name the backend answered the PATCH with.
        phone.until("the saved name shows") { "[Display name Pro Renamed]" in phone.screen() }

        open("Security")
        phone.waitFor("Device authentication")
        // BiometricStub.enable before onboarding left the confirm setting on; this toggle turns it
        // off, giving false below.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        back()
        open("Appearance")
        phone.tap("Dark")
        phone.until("Dark is selected") { phone.screen().contains("[Dark Selected]") }
        back()
        open("Notifications")
        phone.waitFor("Stock received")
        // Only the first toggle, stock received, is flipped; the confirmation notification keeps
        // its true.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        back()
        phone.tap("Profile")
        phone.until("the hub shows Dark") { "[Appearance Dark]" in phone.screen() }
        // A new store instance reads what was persisted rather than the app's in-memory state.
        val stored = PreferencesStore(phone.activity).load()
        assertEquals(listOf(false, AppearanceMode.DARK, false, true),
            listOf(stored.biometricConfirmationEnabled, stored.appearance, stored.notifyOnReceive, stored.notifyOnConfirmation))

        open("Devices")
        // The Devices page lists this phone by its key fingerprint.
        phone.waitFor(graph.deviceKeys.publicKeyFingerprint())
        check("Status\nRegistered" in phone.screen()) { phone.screen() }
        back()
        open("About")
        phone.waitFor("Version")
        check(phone.screen().startsWith("StockTap") && "Version\n1.0" in phone.screen()) { phone.screen() }
        back()

        phone.tap("Profile")
        phone.tap("Sign out")
        phone.waitFor("Continue with Google")
        check(!graph.tokens.hasTokens)
    }
}

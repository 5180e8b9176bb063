package com.ixverix.stocktapandroid

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ixverix.stocktapandroid.model.Username
import com.ixverix.stocktapandroid.model.UsernameValidation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BiometricStub

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val rule = phoneRule()

    @Test fun signInClaimSecureStartOverAndOpen() {
        // A handle the backend already has, so typing it must show the taken message and leave
        // Claim not enabled.
        val taken = backendUser("tak")
        BiometricStub.enable()
        val phone = Phone(rule)
        val user = StandIns.newUser("ona")
        phone.signIn(user)
        phone.waitFor("Choose a handle")
        phone.type(taken)
        phone.waitFor("@$taken is already taken.")
        check(phone.screen().contains("[Claim @$taken] (off)")) { phone.screen() }
        phone.type(user)
        // The second text field is the display name; it is cleared first so only the typed name
        // remains.
        rule.onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("Ona Lee") }
        phone.tap("Claim @$user")
        phone.waitFor("This device can approve transfers")
        // Start over signs out and returns to the welcome step; signing in again resumes at securing the device.
        phone.tap("Sign out and start over")
        phone.waitFor("Continue with Google")
        check(!graph(phone).tokens.hasTokens)
        phone.signIn(user)
        // The handle is already claimed, so signing in again goes straight to securing the device.
        phone.waitFor("Confirm sends with biometrics")
        // With biometrics available at onboarding the confirm setting starts on; this first toggle
        // turns it off, as checked below.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        phone.tap("Open StockTap")
        phone.waitFor("Portfolio")
        check(!graph(phone).appState.snapshot.preferences.biometricConfirmationEnabled)
        val me = backend(user, "GET", "/v1/me").toString()
        check("\"username\":\"$user\"" in me && "\"displayName\":\"Ona Lee\"" in me) { me }
        // The backend's stored device key must carry the same fingerprint as the key this phone
        // holds.
        val key = graph(phone).deviceKeys.publicKeyFingerprint()
        check("\"fingerprint\":\"$key\"" in me) { me }
    }

    @Test fun startingOverWhileTheDeviceRegistersLeavesTheWelcomeStepAlone() {
        val phone = Phone(rule)
        val user = StandIns.newUser("onc")
        phone.signIn(user)
        phone.waitFor("Choose a handle")
        phone.type(user)
        phone.waitFor("@$user is available.")
        // The backend answers nothing while the claim is sent, and later while the device registers and the user starts over.
        synchronized(StandIns.backend) { phone.tap("Claim @$user") }
        // The claim is answered while the app waits for it (its main looper stands still meanwhile).
        while (backend(user, "GET", "/v1/me").str("username") != user) Thread.sleep(20)
        // Holding the monitor again keeps the device registration unanswered while start over is
        // tapped, and the welcome screen is captured before release.
        val welcome = synchronized(StandIns.backend) {
            phone.waitFor("Securing")
            phone.tap("Sign out and start over")
            phone.waitFor("Continue with Google")
            phone.screen()
        }
        // After release the withheld registration reply arrives; a second of running must leave
        // the welcome screen exactly as captured.
        phone.runFor(1_000)
        assertEquals(welcome, phone.screen())
    }

    @Test fun usernameRules() {
        val cases = mapOf(
            "" to UsernameValidation.EMPTY, "ab" to UsernameValidation.TOO_SHORT, "a".repeat(21) to UsernameValidation.TOO_LONG,
            "1abc" to UsernameValidation.MUST_START_WITH_LETTER, "ab-c" to UsernameValidation.INVALID_CHARACTERS,
            "admin" to UsernameValidation.RESERVED, " @Ann_9 " to UsernameValidation.VALID, "a".repeat(20) to UsernameValidation.VALID,
        )
        // Comparing the whole map at once reports every mismatched case in one failure.
        assertEquals(cases, cases.mapValues { Username.validate(it.key) })
        // Normalizing trims the spaces, drops the leading @ and lowercases, which is why the
        // padded case above counts as valid.
        assertEquals("ann_9", Username.normalize(" @Ann_9 "))
        assertEquals("ann_9", Username.parse("@ANN_9"))
        // parse gives null for a handle that fails validation, here one starting with a digit.
        assertEquals(null, Username.parse("1abc"))
    }

    private fun graph(phone: Phone) = StockTapApplication.graph(phone.activity)
}

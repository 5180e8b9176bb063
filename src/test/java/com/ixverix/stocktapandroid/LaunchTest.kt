package com.ixverix.stocktapandroid

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun withoutSessionShowsOnboardingThenHomeAfterSignIn() {
        val phone = Phone(rule)
        phone.waitFor("Continue with Google")
        phone.onboard(StandIns.newUser("ann"))
        phone.waitFor("Your stock")
    }
}

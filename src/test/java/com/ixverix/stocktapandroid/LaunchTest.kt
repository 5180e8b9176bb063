package com.ixverix.stocktapandroid

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = phoneRule()

    @Test fun withoutSessionShowsOnboardingThenRelaunchRestoresHome() {
        val first = Phone(rule)
        first.waitFor("Continue with Google")
        first.onboard(StandIns.newUser("ann"))
        first.waitFor("Your stock")
        // The app's process ends and starts again: a new graph over the same stored data, then a new MainActivity.
        first.controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        (RuntimeEnvironment.getApplication() as StockTapApplication).onCreate()
        val phone = Phone(rule)
        phone.waitFor("Your stock")
        check(!phone.has("Continue with Google")) { phone.screen() }
    }
}

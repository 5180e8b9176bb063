/*
 * Checks that the stored session decides the first screen. Without one the app shows onboarding.
 * After a restart with a session it shows home. When the servers refuse the stored tokens it shows
 * onboarding again. Phone.restart builds a new graph over the same stored data, so the
 * secure-store write survives the restart.
 */
package com.ixverix.stocktapandroid

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = phoneRule()

    @Test fun withoutSessionShowsOnboardingThenRelaunchRestoresHome() {
        val phone = Phone(rule)
        phone.waitFor("Continue with Google")
        phone.onboard(StandIns.newUser("ann"))
        phone.waitFor("Your stock")
        phone.restart()
        phone.waitFor("Your stock")
        check(!phone.has("Continue with Google")) { phone.screen() }
        // A restored session that the servers no longer accept ends in onboarding.
        StockTapApplication.graph(phone.activity).secureStore.putString("rork-auth-tokens.v1", """{"accessToken":"old","refreshToken":"revoked"}""")
        phone.restart()
        phone.waitFor("Continue with Google")
    }
}

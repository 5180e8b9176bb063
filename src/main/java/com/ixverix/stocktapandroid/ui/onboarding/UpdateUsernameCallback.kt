/*
 * A function object that hands raw username text, unprocessed, to updateUsername.
 */
package com.ixverix.stocktapandroid.ui.onboarding

internal class UpdateUsernameCallback(private val viewModel: OnboardingViewModel) : (String) -> Unit {
    override fun invoke(raw: String) {
        viewModel.updateUsername(raw)
    }
}

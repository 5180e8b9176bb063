/*
 * A function object that forwards a claim action to OnboardingViewModel.claimUsername.
 */
package com.ixverix.stocktapandroid.ui.onboarding

internal class ClaimUsernameCallback(private val viewModel: OnboardingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.claimUsername()
    }
}

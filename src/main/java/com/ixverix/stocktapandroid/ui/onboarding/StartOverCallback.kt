/*
 * A function object that forwards a restart action to OnboardingViewModel.startOver.
 */
package com.ixverix.stocktapandroid.ui.onboarding

internal class StartOverCallback(private val viewModel: OnboardingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startOver()
    }
}

/*
 * A function object that forwards a finish action to OnboardingViewModel.finish.
 */
package com.ixverix.stocktapandroid.ui.onboarding

internal class FinishCallback(private val viewModel: OnboardingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.finish()
    }
}

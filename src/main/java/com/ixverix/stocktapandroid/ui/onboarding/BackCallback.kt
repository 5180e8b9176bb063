/*
 * A function object that forwards a back action to OnboardingViewModel.back.
 */
package com.ixverix.stocktapandroid.ui.onboarding

internal class BackCallback(private val viewModel: OnboardingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.back()
    }
}

/*
 * A function object that forwards a secure action to OnboardingViewModel.secureDevice.
 */
package com.ixverix.stocktapandroid.ui.onboarding

internal class SecureDeviceCallback(private val viewModel: OnboardingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.secureDevice()
    }
}

/*
 * A function object that passes a biometrics on or off flag straight to setBiometrics.
 */
package com.ixverix.stocktapandroid.ui.onboarding

internal class BiometricsCallback(private val viewModel: OnboardingViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBiometrics(enabled)
    }
}

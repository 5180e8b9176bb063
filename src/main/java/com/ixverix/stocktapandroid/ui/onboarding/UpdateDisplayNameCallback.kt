/*
 * A function object that hands each edited display name text straight to updateDisplayName.
 */
package com.ixverix.stocktapandroid.ui.onboarding

internal class UpdateDisplayNameCallback(private val viewModel: OnboardingViewModel) : (String) -> Unit {
    override fun invoke(displayName: String) {
        viewModel.updateDisplayName(displayName)
    }
}

/*
 * A function object that takes an AuthProvider and passes it unchanged to the view model's signIn
 * method.
 */
package com.ixverix.stocktapandroid.ui.onboarding

import com.ixverix.stocktapandroid.core.auth.AuthProvider

internal class SignInCallback(private val viewModel: OnboardingViewModel) : (AuthProvider) -> Unit {
    override fun invoke(provider: AuthProvider) {
        viewModel.signIn(provider)
    }
}

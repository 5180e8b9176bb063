package com.ixverix.stocktapandroid.ui.onboarding

import com.ixverix.stocktapandroid.core.auth.AuthProvider
import com.ixverix.stocktapandroid.model.UserSession

/**
 * Onboarding flow state.
 */
data class OnboardingUiState(
    val step: OnboardingStep = OnboardingStep.WELCOME,
    /** Populated once the user signs in. */
    val session: UserSession? = null,
    /** Which provider's sign-in is currently in flight, if any. */
    val signingInWith: AuthProvider? = null,
    /** Raw input as typed. */
    val username: String = "",
    val displayName: String = "",
    /** Validation/availability result for [username] — see [AvailabilityState]. */
    val availability: AvailabilityState = AvailabilityState.IDLE,
    /** Inline error shown under the username field, if any. */
    val validationMessage: String? = null,
    /** True while the claim request is in flight. */
    val isClaiming: Boolean = false,
    /** Status of the key-generation setup step. */
    val keyState: SetupItemState = SetupItemState.PENDING,
    /** Status of the device-registration setup step. */
    val registrationState: SetupItemState = SetupItemState.PENDING,
    /** True if the key this device generated is hardware-backed. */
    val hardwareBacked: Boolean = false,
    /** Defaults to on. */
    val biometricsEnabled: Boolean = true,
    val canUseBiometrics: Boolean = false,
    val isFinishing: Boolean = false,
    val error: String? = null,
) {
    /** True when the username is available and no claim is in flight. */
    val canClaim: Boolean get() = availability == AvailabilityState.AVAILABLE && !isClaiming

    /** True only once both the key step and the device-registration step have reported DONE. */
    val isSecured: Boolean get() = keyState == SetupItemState.DONE && registrationState == SetupItemState.DONE
}

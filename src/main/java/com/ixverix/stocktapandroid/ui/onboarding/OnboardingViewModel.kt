/*
 * Holds the onboarding screen's state in one StateFlow and moves it through the WELCOME, USERNAME
 * and SECURE steps as the sign-in, handle-claiming and device-setup coroutines finish. A fresh
 * sign-in or a resumed pending session skips straight to SECURE when the user already has a
 * username. That path and a successful claim both call secureDevice, which creates the device key
 * before it registers the device with the wallet. Handle edits are cleaned and checked locally,
 * then checked remotely after a debounce, and each edit cancels the check before it. finish hands
 * the session to app state once setup reports secured, while startOver cancels all running work
 * and resets the state.
 */
package com.ixverix.stocktapandroid.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixverix.stocktapandroid.core.auth.AuthException
import com.ixverix.stocktapandroid.core.auth.AuthProvider
import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.model.UserSession
import com.ixverix.stocktapandroid.model.Username
import com.ixverix.stocktapandroid.model.UsernameValidation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives onboarding: authenticate → claim a handle → create + enroll the device key →
 * (optional) biometric step-up.
 */
class OnboardingViewModel(private val graph: AppGraph) : ViewModel() {

    /**
     * Every change goes through update, which retries the copy against the latest value, so
     * concurrent coroutines don't overwrite each other's fields.
     */
    private val _state = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    /**
     * Kept so the next keystroke can cancel a check that is still pending.
     */
    private var availabilityJob: Job? = null

    init {
        // If we resumed with a pending session, jump to the right step.
        graph.appState.snapshot.pendingSession?.let { resume(it) }
        // Read once here and read again by startOver when it rebuilds the state.
        _state.update { it.copy(canUseBiometrics = graph.biometrics.canUseDeviceAuthentication) }
    }

    /**
     * Applies the same step choice as a successful signIn, for a session restored from app state.
     */
    private fun resume(session: UserSession) {
        _state.update {
            it.copy(
                step = if (session.user.hasUsername) OnboardingStep.SECURE else OnboardingStep.USERNAME,
                session = session,
                username = session.user.username,
                displayName = session.user.displayName,
            )
        }
        if (session.user.hasUsername) secureDevice()
    }

    // ---- Step 1: authentication ----

    fun signIn(provider: AuthProvider) {
        // Blocks a second sign-in while one is in flight; each catch branch below clears
        // signingInWith so the buttons come back.
        if (_state.value.signingInWith != null) return
        _state.update { it.copy(signingInWith = provider, error = null) }
        viewModelScope.launch {
            try {
                val session = graph.auth.signIn(provider)
                _state.update {
                    it.copy(
                        step = if (session.user.hasUsername) OnboardingStep.SECURE else OnboardingStep.USERNAME,
                        session = session,
                        username = session.user.username,
                        displayName = session.user.displayName,
                        signingInWith = null,
                    )
                }
                if (session.user.hasUsername) secureDevice()
            } catch (e: AuthException.Cancelled) {
                // A user-cancelled sign-in shows no error; it only re-enables sign-in.
                _state.update { it.copy(signingInWith = null) }
            } catch (e: Exception) {
                _state.update { it.copy(signingInWith = null, error = e.message ?: "Sign in failed.") }
            }
        }
    }

    // ---- Step 2: handle claiming ----

    fun updateUsername(raw: String) {
        // For example, "Hello World!" becomes "helloworld": it is lowercased and the space and "!"
        // are dropped, then it is cut to Username.MAX_LENGTH. isLetterOrDigit also keeps non-ASCII
        // letters.
        val cleaned = raw.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(Username.MAX_LENGTH)
        _state.update { it.copy(username = cleaned, error = null) }

        // Cancel first so no older check can finish after this edit, even when this edit ends in
        // IDLE or INVALID.
        availabilityJob?.cancel()
        val validation = Username.validate(cleaned)
        if (cleaned.isEmpty()) {
            _state.update { it.copy(availability = AvailabilityState.IDLE, validationMessage = null) }
            return
        }
        if (validation != UsernameValidation.VALID) {
            _state.update { it.copy(availability = AvailabilityState.INVALID, validationMessage = validation.message) }
            return
        }
        _state.update { it.copy(availability = AvailabilityState.CHECKING, validationMessage = null) }
        availabilityJob = viewModelScope.launch {
            // Each keystroke cancels the job during this delay, so only a 350 ms pause in typing
            // reaches the network.
            delay(350) // debounce
            try {
                val available = graph.auth.isUsernameAvailable(cleaned)
                _state.update {
                    // Second guard: the answer applies only if the field still holds the text that
                    // was checked.
                    if (it.username == cleaned) it.copy(
                        availability = if (available) AvailabilityState.AVAILABLE else AvailabilityState.TAKEN,
                        validationMessage = if (available) null else "@$cleaned is already taken.",
                    ) else it
                }
            } catch (e: CancellationException) {
                // An edit cancelled this check; the newer state stays as it is.
                throw e
            } catch (e: Exception) {
                // Network or server errors surface as INVALID with the exception's message rather
                // than as a screen-level error.
                _state.update { it.copy(availability = AvailabilityState.INVALID, validationMessage = e.message) }
            }
        }
    }

    fun updateDisplayName(value: String) {
        // Capped at 40 characters, but not cleaned the way the handle is.
        _state.update { it.copy(displayName = value.take(40)) }
    }

    fun claimUsername() {
        // The claim sends this snapshot, so edits made during the request are not what gets
        // claimed.
        val current = _state.value
        if (!current.canClaim) return
        _state.update { it.copy(isClaiming = true, error = null) }
        viewModelScope.launch {
            try {
                val session = graph.auth.claimUsername(current.username, current.displayName)
                graph.haptics.success()
                _state.update { it.copy(isClaiming = false, session = session, step = OnboardingStep.SECURE) }
                secureDevice()
            } catch (e: AuthException.UsernameTaken) {
                // The handle was taken between the availability check and the claim, so it returns
                // to the field's TAKEN state without an error haptic.
                _state.update { it.copy(isClaiming = false, availability = AvailabilityState.TAKEN, validationMessage = e.message) }
            } catch (e: Exception) {
                graph.haptics.error()
                _state.update { it.copy(isClaiming = false, error = e.message ?: "Couldn't claim that handle.") }
            }
        }
    }

    // ---- Step 3: device key + registration ----

    fun secureDevice() {
        // Re-entrancy guard. A FAILED item lets a later call retry, and the retry restarts both
        // stages from key creation.
        if (_state.value.keyState == SetupItemState.RUNNING || _state.value.registrationState == SetupItemState.RUNNING) return
        _state.update { it.copy(keyState = SetupItemState.RUNNING, registrationState = SetupItemState.PENDING, error = null) }
        viewModelScope.launch {
            try {
                graph.deviceKeys.ensureKeyExists()
                // Key DONE and registration RUNNING are set in one update, so the guard above
                // stays closed between the two stages.
                _state.update { it.copy(keyState = SetupItemState.DONE, registrationState = SetupItemState.RUNNING, hardwareBacked = graph.deviceKeys.isHardwareBacked) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(keyState = SetupItemState.FAILED, error = e.message ?: "Couldn't create the device key.") }
                // With no key, registration never starts and stays PENDING.
                return@launch
            }
            try {
                graph.wallet.registerDevice()
                _state.update { it.copy(registrationState = SetupItemState.DONE) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(registrationState = SetupItemState.FAILED, error = e.message ?: "Couldn't register this device.") }
            }
        }
    }

    fun setBiometrics(enabled: Boolean) { _state.update { it.copy(biometricsEnabled = enabled) } }

    // ---- Completion / navigation ----

    fun finish() {
        val current = _state.value
        val session = current.session ?: return
        // Needs a session and completed setup, and runs once: isFinishing is never reset here.
        if (!current.isSecured || current.isFinishing) return
        _state.update { it.copy(isFinishing = true) }
        viewModelScope.launch {
            // Biometrics are enabled only when the user opted in and the device supports it.
            graph.appState.completeOnboarding(session, current.biometricsEnabled && current.canUseBiometrics)
        }
    }

    fun back() {
        _state.update {
            // Only the step changes; the session, handle and setup states are kept for the next
            // forward move.
            when (it.step) {
                OnboardingStep.SECURE -> it.copy(step = OnboardingStep.USERNAME)
                OnboardingStep.USERNAME -> it.copy(step = OnboardingStep.WELCOME)
                OnboardingStep.WELCOME -> it
            }
        }
    }

    /** Bail out of onboarding and sign out entirely. */
    fun startOver() {
        // Running sign-in, availability and device setup jobs stop, so none writes into the reset state.
        viewModelScope.coroutineContext.cancelChildren()
        // Sign-out runs after the jobs are cancelled, so no finishing sign-in or claim can write a
        // session back into state.
        graph.appState.signOut()
        // A fresh state drops the session and setup progress, but keeps a new reading of
        // biometrics support.
        _state.value = OnboardingUiState(canUseBiometrics = graph.biometrics.canUseDeviceAuthentication)
    }
}

package com.ixverix.stocktapandroid.core.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Verifies the device owner with strong biometrics or the device credential (PIN / pattern / password).
 *
 * androidx [BiometricPrompt] needs a [FragmentActivity], so we take a nullable provider for it.
 */
class BiometricAuthService(private val activityProvider: () -> FragmentActivity?) {

    private val allowedAuthenticators =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /** True when strong biometrics can be used. */
    val canUseBiometrics: Boolean
        get() {
            val activity = activityProvider() ?: return false
            return BiometricManager.from(activity)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
        }

    /** True when *any* device authentication (biometric or device credential) is available. */
    val canUseDeviceAuthentication: Boolean
        get() {
            val activity = activityProvider() ?: return false
            return BiometricManager.from(activity).canAuthenticate(allowedAuthenticators) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }

    /** Label for status rows: biometrics when available, otherwise the device lock screen. */
    val methodLabel: String
        get() = if (canUseBiometrics) "Biometrics" else "Screen lock"

    /**
     * Prompts the system biometric sheet with device-credential fallback. Suspends until the prompt
     * resolves; throws a [BiometricAuthException] otherwise. The caller's [title] / [subtitle] describe
     * the protected action.
     */
    suspend fun authenticate(title: String, subtitle: String) {
        val activity = activityProvider()
            ?: throw BiometricAuthException.Unavailable()
        if (!canUseDeviceAuthentication) {
            throw BiometricAuthException.Unavailable()
        }

        suspendCancellableCoroutine<Unit> { continuation ->
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (continuation.isActive) {
                        when (errorCode) {
                            // User cancelled, system cancelled, or negative button.
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            -> continuation.resumeWithException(BiometricAuthException.Cancelled())
                            else -> continuation.resumeWithException(
                                BiometricAuthException.Failed(errString.toString())
                            )
                        }
                    }
                }
            }

            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(allowedAuthenticators)
                .setConfirmationRequired(false)
                .build()
            prompt.authenticate(promptInfo)

            continuation.invokeOnCancellation { prompt.cancelAuthentication() }
        }
    }
}

// Stands in for the phone's biometric sensor and system prompt under Robolectric: biometrics and the screen lock are
// available, and each system prompt (androidx.biometric shows the framework BiometricPrompt on SDK 35) is answered at once.
package stubs

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

object BiometricStub {
    /** SUCCESS: the owner is recognised; CANCEL: the owner dismisses the sheet; WAIT: the sheet stays up (ShadowBiometricPrompt answers). */
    enum class Answer { SUCCESS, CANCEL, WAIT }

    @Volatile var answer = Answer.SUCCESS
    /** Prompts shown so far. */
    @Volatile var prompts = 0

    /** canAuthenticate answers BIOMETRIC_SUCCESS ([available] true) or BIOMETRIC_ERROR_NONE_ENROLLED. */
    fun enable(available: Boolean = true, context: Context = RuntimeEnvironment.getApplication()) {
        val shadow = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        shadow.setCanAuthenticate(available)
        shadow.setAuthenticatorType(if (available) 0 else BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
    }
}

@Implements(BiometricPrompt::class, minSdk = 28)
class ShadowBiometricSheet : ShadowBiometricPrompt() {
    @Implementation
    override fun authenticate(cancel: CancellationSignal?, executor: Executor?, callback: BiometricPrompt.AuthenticationCallback?) {
        super.authenticate(cancel, executor, callback)
        BiometricStub.prompts++
        when (BiometricStub.answer) {
            BiometricStub.Answer.SUCCESS -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            BiometricStub.Answer.CANCEL -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user.")
            BiometricStub.Answer.WAIT -> {}
        }
    }
}

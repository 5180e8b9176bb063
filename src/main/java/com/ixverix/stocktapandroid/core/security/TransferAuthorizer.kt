package com.ixverix.stocktapandroid.core.security

import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.core.wallet.TransferAuthorization
import com.ixverix.stocktapandroid.core.wallet.WalletService
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.UserPreview
import java.math.BigDecimal

/**
 * Confirms a transfer with device authentication when the policy or the amount requires it, then
 * signs it with the device key. A cancelled prompt throws [BiometricAuthException.Cancelled].
 */
class TransferAuthorizer(private val biometrics: BiometricAuthService, private val wallet: WalletService) {

    suspend fun authorize(
        transfer: TransferIntent,
        signingPreview: UserPreview,
        policy: TransferAuthorizationPolicy,
    ): TransferAuthorization {
        val prompt = willPromptForDeviceAuthentication(transfer.usdValue, policy)
        if (prompt) {
            biometrics.authenticate(
                "Confirm transfer",
                "${MoneyFormatter.usd(transfer.usdValue)} of ${transfer.asset.ticker} to ${signingPreview.displayName}",
            )
        }
        return wallet.authorize(transfer, signingPreview, prompt)
    }

    /** Transfers of $250 or more always prompt; smaller ones only when the user opted in. */
    fun willPromptForDeviceAuthentication(usd: BigDecimal, policy: TransferAuthorizationPolicy): Boolean =
        policy.biometricConfirmationEnabled || usd >= ALWAYS_CONFIRM_USD

    private companion object {
        val ALWAYS_CONFIRM_USD: BigDecimal = BigDecimal(250)
    }
}

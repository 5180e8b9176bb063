package com.ixverix.stocktapandroid.core.security

/** Whether the user asked to confirm every send with device authentication. */
data class TransferAuthorizationPolicy(val biometricConfirmationEnabled: Boolean)

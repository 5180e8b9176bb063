package com.ixverix.stocktapandroid.ui.onboarding

import androidx.compose.runtime.Composable
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar

internal object ComposableSingletonsOnboardingFlow {
    // Top bar shown on the secure-device step
    internal val secureDeviceTopBar: @Composable () -> Unit = {
        StockTapTopBar("Secure this device")
    }
}

package com.ixverix.stocktapandroid.ui.home

import com.ixverix.stocktapandroid.model.ActivityItem
import com.ixverix.stocktapandroid.model.Holding
import com.ixverix.stocktapandroid.model.TransferMethod

/** Bundle of HomeScreen callbacks. */
data class HomeActions(
    val onMethod: (TransferMethod) -> Unit,
    val onHolding: (Holding) -> Unit,
    val onActivity: (ActivityItem) -> Unit,
    val onSeeAllActivity: () -> Unit,
    val onProfile: () -> Unit,
    val onReceive: () -> Unit,
)

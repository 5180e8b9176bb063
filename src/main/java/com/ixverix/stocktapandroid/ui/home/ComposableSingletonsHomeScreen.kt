/*
 * Holds fixed composable lambdas for the home screen's list: a "Holdings" section header followed
 * by a 10dp spacer, and an empty-transfers card. The card lambda hands the empty-state content
 * lambda to StCard with zero padding, so the empty-state view sits directly inside the card. The
 * card's only inset is the 16dp horizontal modifier.
 */
package com.ixverix.stocktapandroid.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Nfc
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.ui.components.EmptyStateView
import com.ixverix.stocktapandroid.ui.components.SectionHeader
import com.ixverix.stocktapandroid.ui.components.StCard

/**
 * Each lambda is created once, when the object is first used, and the same instance is reused
 * afterwards.
 */
internal object ComposableSingletonsHomeScreen {
  val holdingsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Holdings", Modifier.padding(horizontal = 16.dp))
    Spacer(Modifier.height(10.dp))
  }

  val emptyTransfersContent: @Composable ColumnScope.() -> Unit = {
    EmptyStateView(
      Icons.Rounded.Nfc,
      "Nothing yet",
      "Tap a friend's phone or send to an @handle \u2014 every transfer lands here.",
    )
  }

  val emptyTransfersCard: @Composable LazyItemScope.() -> Unit = {
    StCard(Modifier.padding(horizontal = 16.dp), padding = 0, content = emptyTransfersContent)
  }
}

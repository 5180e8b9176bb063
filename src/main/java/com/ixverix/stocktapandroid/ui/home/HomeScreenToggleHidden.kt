package com.ixverix.stocktapandroid.ui.home

/** Flips the "hide portfolio value" preference. */
internal class HomeScreenToggleHidden(private val viewModel: HomeViewModel) : () -> Unit {
  /**
   * Callable as a plain () -> Unit, so it can be handed anywhere a no-argument callback is
   * expected.
   */
  override fun invoke() {
    viewModel.toggleHidden()
  }
}

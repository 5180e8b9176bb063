/*
 * Sealed, so a when over wallet failures can cover both cases, and each case carries a user-facing
 * message.
 */
package com.ixverix.stocktapandroid.core.wallet

/** Wallet failures. */
sealed class WalletException(message: String) : Exception(message) {
  class SigningFailed(detail: String) : WalletException("Couldn't authorize the transfer: $detail")
  class RecipientMissing : WalletException("Choose a recipient before confirming.")
}

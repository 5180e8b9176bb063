package com.ixverix.stocktapandroid.ui.send

import com.ixverix.stocktapandroid.core.security.BiometricAuthException
import com.ixverix.stocktapandroid.core.security.TransferAuthorizationPolicy
import com.ixverix.stocktapandroid.core.transfers.TransferError
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.TransferAmount
import com.ixverix.stocktapandroid.model.TransferDraft
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.model.UserPreview
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/** Runs the confirm step: creates a request, creates a stock link, or
 *  authorizes and executes a transfer. A cancelled biometric prompt leaves
 *  the user on the confirm step without an error. */
suspend fun confirmSend(
    model: SendViewModel,
    current: SendUiState,
    asset: Asset,
    amount: TransferAmount,
    memo: String,
    policy: TransferAuthorizationPolicy,
    sender: UserPreview,
) {
    try {
        if (current.isRequest) {
            val request = model.graph.transfers.createRequest(asset, amount, memo)
            model.graph.haptics.success()
            model._state.update { it.copy(request = request, isBusy = false) }
            model.go(SendStep.REQUEST_READY)
        } else if (current.method == TransferMethod.LINK) {
            val linkIntent = model.graph.transfers.createLinkIntent(asset, amount, memo)
            val auth =
                model.graph.authorizer.authorize(
                    linkIntent,
                    signingPreview = UserPreview.escrow,
                    policy = policy,
                )
            // The stock link is created from the intent id together with the authorization
            // obtained just above, so authorization must precede this call.
            val link =
                model.graph.transfers.createStockLink(
                    intentId = linkIntent.id,
                    message = memo,
                    authorization = auth,
                )
            model.graph.haptics.success()
            model._state.update { it.copy(link = link, isBusy = false) }
            model.go(SendStep.LINK_READY)
            // Refresh runs after navigation, so a failure here still surfaces as an error on the
            // ready screen state.
            model.graph.appState.refresh()
        } else {
            // A missing recipient goes to the generic catch with an empty-string argument.
            val recipient = current.recipient ?: throw TransferError.RecipientNotFound("")
            // Reuse the current intent if it is for this recipient and not expired.
            val intent =
                current.intent?.takeIf { it.recipient?.id == recipient.id && !it.isExpired() }
                    ?: model.graph.transfers.createIntent(
                        TransferDraft(
                            sender = sender,
                            asset = asset,
                            amount = amount,
                            method = current.method,
                            recipient = recipient,
                            memo = memo,
                        ),
                    )
            // Authorization always runs, even when an existing intent is reused, so each execute
            // call carries a fresh authorization.
            val auth =
                model.graph.authorizer.authorize(
                    transfer = intent,
                    signingPreview = recipient,
                    policy = policy,
                )
            // Haptics, countdown cancel and state updates run only after execute returns; a thrown
            // error skips them and lands in the generic handler.
            val confirmed = model.graph.transfers.execute(intent.id, auth)
            model.graph.haptics.success()
            // Stops the running countdown before the step changes, and secondsLeft is cleared to
            // null in the same edit.
            model.countdownJob?.cancel()
            model._state.update {
                it.copy(
                    intent = intent,
                    transfer = confirmed,
                    isBusy = false,
                    secondsLeft = null,
                )
            }
            model.go(SendStep.SUCCESS)
            model.graph.appState.refresh()
        }
    } catch (e: BiometricAuthException.Cancelled) {
        // User cancelled — stay on confirm, recoverable, no error.
        model._state.update { it.copy(isBusy = false) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other exception, including TransferError, clears isBusy so the confirm button
        // becomes usable again.
        model.graph.haptics.error()
        // Drop the intent when it was invalidated.
        val invalidated =
            e is TransferError.IntentExpired ||
                e is TransferError.SessionExpired ||
                e is TransferError.IntentNotFound
        // The intent is kept unless the error is an expired intent, an expired session or a
        // missing intent, so a retry can reuse a still-valid intent.
        model._state.update {
            it.copy(
                error = e.message ?: "Something went wrong.",
                errorRecovery = (e as? TransferError)?.recovery,
                isBusy = false,
                intent = if (invalidated) null else it.intent,
            )
        }
    }
}

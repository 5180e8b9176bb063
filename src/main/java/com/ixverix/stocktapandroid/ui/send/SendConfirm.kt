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
    vm: SendViewModel,
    cur: SendUiState,
    asset: Asset,
    amount: TransferAmount,
    memo: String,
    policy: TransferAuthorizationPolicy,
    sender: UserPreview,
) {
    try {
        if (cur.isRequest) {
            val request = vm.graph.transfers.createRequest(asset, amount, memo)
            vm.graph.haptics.success()
            vm._state.update { it.copy(request = request, isBusy = false) }
            vm.go(SendStep.REQUEST_READY)
        } else if (cur.method == TransferMethod.LINK) {
            val linkIntent = vm.graph.transfers.createLinkIntent(asset, amount, memo)
            val auth =
                vm.graph.authorizer.authorize(
                    linkIntent,
                    signingPreview = UserPreview.escrow,
                    policy = policy,
                )
            // The stock link is created from the intent id together with the authorization
            // obtained just above, so authorization must precede this call.
            val link =
                vm.graph.transfers.createStockLink(
                    intentId = linkIntent.id,
                    message = memo,
                    authorization = auth,
                )
            vm.graph.haptics.success()
            vm._state.update { it.copy(link = link, isBusy = false) }
            vm.go(SendStep.LINK_READY)
            // Refresh runs after navigation, so a failure here still surfaces as an error on the
            // ready screen state.
            vm.graph.appState.refresh()
        } else {
            // A missing recipient goes to the generic catch with an empty-string argument.
            val recipient = cur.recipient ?: throw TransferError.RecipientNotFound("")
            // Reuse the current intent if it is for this recipient and not expired.
            val intent =
                cur.intent?.takeIf { it.recipient?.id == recipient.id && !it.isExpired() }
                    ?: vm.graph.transfers.createIntent(
                        TransferDraft(
                            sender = sender,
                            asset = asset,
                            amount = amount,
                            method = cur.method,
                            recipient = recipient,
                            memo = memo,
                        ),
                    )
            // Authorization always runs, even when an existing intent is reused, so each execute
            // call carries a fresh authorization.
            val auth =
                vm.graph.authorizer.authorize(
                    transfer = intent,
                    signingPreview = recipient,
                    policy = policy,
                )
            // Haptics, countdown cancel and state updates run only after execute returns; a thrown
            // error skips them and lands in the generic handler.
            val confirmed = vm.graph.transfers.execute(intent.id, auth)
            vm.graph.haptics.success()
            // Stops the running countdown before the step changes, and secondsLeft is cleared to
            // null in the same edit.
            vm.countdownJob?.cancel()
            vm._state.update {
                it.copy(
                    intent = intent,
                    transfer = confirmed,
                    isBusy = false,
                    secondsLeft = null,
                )
            }
            vm.go(SendStep.SUCCESS)
            vm.graph.appState.refresh()
        }
    } catch (e: BiometricAuthException.Cancelled) {
        // User cancelled — stay on confirm, recoverable, no error.
        vm._state.update { it.copy(isBusy = false) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other exception, including TransferError, clears isBusy so the confirm button
        // becomes usable again.
        vm.graph.haptics.error()
        // Drop the intent when it was invalidated.
        val invalidated =
            e is TransferError.IntentExpired ||
                e is TransferError.SessionExpired ||
                e is TransferError.IntentNotFound
        // The intent is kept unless the error is an expired intent, an expired session or a
        // missing intent, so a retry can reuse a still-valid intent.
        vm._state.update {
            it.copy(
                error = e.message ?: "Something went wrong.",
                errorRecovery = (e as? TransferError)?.recovery,
                isBusy = false,
                intent = if (invalidated) null else it.intent,
            )
        }
    }
}

/*
 * Runs the send and request screens from one MutableStateFlow of SendUiState, which each public
 * action replaces through copy-based updates. Steps move forward with go, which pushes the current
 * step onto history, and back pops that history. Background work for assets, quotes, user search,
 * recipient lookup and tapping runs in viewModelScope, and job fields keep the latest launch of
 * each kind so it can be cancelled or replaced. A tap starts with startTap creating an intent,
 * then runs a countdown, a status poll and, if NFC works, a tag reader until onPaired or stopTap
 * ends it. confirm hands the final step to confirmSend.
 */
package com.ixverix.stocktapandroid.ui.send

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixverix.stocktapandroid.core.deeplinks.DeepLink
import com.ixverix.stocktapandroid.core.deeplinks.DeepLinkRouter
import com.ixverix.stocktapandroid.core.nfc.NfcAvailability
import com.ixverix.stocktapandroid.core.nfc.NfcException
import com.ixverix.stocktapandroid.core.transfers.TransferError
import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.model.AmountEntry
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.KeypadKey
import com.ixverix.stocktapandroid.model.TransferDraft
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.model.UserPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Drives the send and request flow: asset, amount, method, recipient,
 * tap pairing and the final confirmation.
 */
class SendViewModel(
    internal val graph: AppGraph,
    prefill: SendPrefill,
) : ViewModel() {

    /**
     * Internal and mutable, unlike the read-only state exposed to the UI; every change goes
     * through update so each copy starts from the latest value.
     */
    internal val _state = MutableStateFlow(SendUiState())
    val state: StateFlow<SendUiState> = _state.asStateFlow()

    /**
     * Each field holds only the most recent launch of its kind, so starting a new one can cancel
     * the old.
     */
    private var assetsJob: Job? = null
    private var searchJob: Job? = null
    internal var tapPollJob: Job? = null
    internal var countdownJob: Job? = null
    internal var tapNfcJob: Job? = null
    /**
     * Also serves as an identity token: startTap's coroutine compares itself against this field to
     * tell whether it is still the current attempt.
     */
    private var tapStartJob: Job? = null

    /**
     * Seeds the first state from the cached app snapshot, then starts the async work that refines
     * it.
     */
    init {
        val snapshot = graph.appState.snapshot
        // A prefilled ticker is used only if the snapshot has a holding for it; otherwise asset
        // stays null and the flow opens on STOCK instead of AMOUNT.
        val asset = prefill.ticker?.let { ticker -> snapshot.holding(ticker)?.asset }
        val method = prefill.method ?: TransferMethod.USERNAME
        // A prefilled username overrides any prefilled method with USERNAME and locks the
        // recipient until the lookup finishes.
        _state.update {
            it.copy(
                step = if (asset != null) SendStep.AMOUNT else SendStep.STOCK,
                isRequest = prefill.isRequest,
                method = if (prefill.username != null) TransferMethod.USERNAME else method,
                asset = asset,
                holding = asset?.ticker?.let(snapshot::holding),
                quote = asset?.ticker?.let(snapshot::quote),
                entry = prefill.amount?.let { amount -> AmountEntry(amount.mode).set(amount.value) } ?: AmountEntry(),
                recipientLocked = prefill.username != null,
            )
        }
        // The quote from the snapshot is shown first and replaced if a fresh one arrives.
        if (asset != null) refreshQuote(asset.ticker)
        // The asset list is loaded once with an empty query; later queries reload it only in
        // request mode.
        loadAssets("")
        // The lookup is asynchronous, so recipient stays null until it resolves; a failure unlocks
        // the recipient and shows the error.
        if (prefill.username != null) resolvePrefilledRecipient(prefill.username)
    }

    // region — navigation ------------------------------------------------

    internal fun go(step: SendStep) =
        _state.update { it.copy(step = step, history = it.history + it.step, error = null, errorRecovery = null) }

    /** Steps back. Returns `false` if there is nowhere to go back to. */
    fun back(): Boolean {
        val current = _state.value
        // Result steps have no way back, so the caller gets false and can close the screen
        // instead.
        if (current.step == SendStep.SUCCESS || current.step == SendStep.LINK_READY || current.step == SendStep.REQUEST_READY) return false
        // Leaving the tap step cancels its server intent unless pairing already happened.
        if (current.step == SendStep.TAP) stopTap(cancelRemote = true)
        // An empty history, as when the flow opened on STOCK, also returns false.
        val previous = current.history.lastOrNull() ?: return false
        // Pops one step and clears busy and error flags so the earlier step is not shown in a
        // stale state.
        _state.update {
            it.copy(
                step = previous,
                history = it.history.dropLast(1),
                isBusy = false,
                error = null,
                errorRecovery = null,
            )
        }
        return true
    }

    // endregion
    // region — 1. Choose asset ---------------------------------------

    fun updateAssetQuery(query: String) {
        _state.update { it.copy(assetQuery = query) }
        // Outside request mode only the query text is stored and the asset list is not reloaded.
        if (_state.value.isRequest) loadAssets(query)
    }

    private fun loadAssets(query: String) {
        // Cancelling first means a slow load for an older query cannot finish after a newer one.
        assetsJob?.cancel()
        assetsJob = viewModelScope.launch { LoadAssetsCoroutine(query, this@SendViewModel)() }
    }

    fun chooseAsset(asset: Asset) {
        val snapshot = graph.appState.snapshot
        graph.haptics.selection()
        // Holding and quote come from the cached snapshot right away; refreshQuote may then
        // replace the quote.
        _state.update { current ->
            current.copy(
                asset = asset,
                holding = snapshot.holding(asset.ticker),
                quote = snapshot.quote(asset.ticker),
                // A fresh asset starts the amount step empty, keeping the current mode.
                entry = AmountEntry(current.entry.mode),
            )
        }
        // Runs before go, but its result lands later and only if this ticker is still the chosen
        // asset.
        refreshQuote(asset.ticker)
        go(SendStep.AMOUNT)
    }

    private fun refreshQuote(ticker: String) {
        // Not tracked in a job field, so overlapping refreshes can run; the ticker check below
        // keeps only results that still match.
        viewModelScope.launch {
            // runCatching drops any failure, leaving the cached quote in place.
            runCatching { graph.transfers.quote(ticker) }
                .onSuccess { fresh ->
                    if (fresh == null) return@onSuccess
                    // For example, if the sender picks one ticker and then another before the
                    // first quote returns, the first result is discarded.
                    _state.update { current ->
                        // Only land the quote if the sender hasn't moved on.
                        if (current.asset?.ticker == ticker) current.copy(quote = fresh) else current
                    }
                }
        }
    }

    // endregion
    // region — 2. Amount ------------------------------------------------------

    fun key(key: KeypadKey) = _state.update { it.copy(entry = it.entry.apply(key), error = null) }

    fun setMode(mode: AmountMode) {
        graph.haptics.selection()
        // The current price is passed along with the new mode; the entry decides how its value
        // carries over.
        _state.update { it.copy(entry = it.entry.switchMode(mode, it.price)) }
    }

    fun preset(value: BigDecimal) {
        graph.haptics.selection()
        _state.update { it.copy(entry = it.entry.set(value), error = null) }
    }

    fun useMax() {
        val current = _state.value
        // Without a holding there is no maximum, so nothing happens.
        val holding = current.holding ?: return
        graph.haptics.selection()
        // In share mode the maximum is the held quantity; in any other mode it is the holding's
        // market value at the current price.
        val max = if (current.entry.mode == AmountMode.SHARES) holding.quantity else holding.marketValue(current.price)
        _state.update { it.copy(entry = it.entry.set(max), error = null) }
    }

    fun continueFromAmount() {
        val current = _state.value
        if (!current.canContinueFromAmount) {
            // amountProblem supplies a specific reason when there is one; otherwise a generic
            // prompt is shown.
            _state.update { it.copy(error = current.amountProblem ?: "Enter an amount to continue.") }
            return
        }
        when {
            current.isRequest -> go(SendStep.REVIEW)
            // A locked recipient whose lookup has not returned yet is still null, so this falls
            // through to METHOD.
            current.recipientLocked && current.recipient != null -> go(SendStep.REVIEW)
            else -> go(SendStep.METHOD)
        }
    }

    // endregion
    // region — 3. Method, recipient, transport --------------------------------------------

    fun chooseMethod(method: TransferMethod) {
        graph.haptics.selection()
        // Clearing recipient and intent keeps a choice made under an earlier method from reaching
        // review.
        _state.update { it.copy(method = method, recipient = null, intent = null) }
        when (method) {
            TransferMethod.USERNAME -> go(SendStep.RECIPIENT)
            TransferMethod.SCAN -> go(SendStep.SCAN)
            TransferMethod.TAP -> {
                // The step switches to TAP before startTap, so back and onCleared see TAP and
                // cancel the new intent.
                go(SendStep.TAP)
                startTap()
            }
            // Link and request flows need no recipient and go straight to review.
            TransferMethod.LINK, TransferMethod.REQUEST -> go(SendStep.REVIEW)
        }
    }

    fun updateSearch(query: String) {
        // Only one leading @ is removed, so "@ana" searches for "ana".
        val clean = query.removePrefix("@")
        _state.update { it.copy(searchQuery = clean) }
        searchJob?.cancel()
        // Queries under two characters, such as "@a", clear the results and leave any pending
        // search cancelled.
        if (clean.length < 2) {
            _state.update { it.copy(searchResults = emptyList(), isSearching = false) }
            return
        }
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job, so a network search runs only after 300 ms
            // without further typing.
            delay(300)
            _state.update { it.copy(isSearching = true) }
            try {
                val self = graph.appState.snapshot.currentUser?.id
                // The current user is filtered out so they cannot pick themselves from results.
                val results = graph.transfers.searchUsers(clean).filter { it.id != self }
                // A stale query must not stamp results onto a newer one.
                _state.update { current ->
                    if (current.searchQuery == clean) current.copy(isSearching = false, searchResults = results) else current
                }
            } catch (error: Exception) {
                // On failure the previous results stay and only the spinner is cleared.
                _state.update { it.copy(isSearching = false) }
            }
        }
    }

    fun chooseRecipient(user: UserPreview) {
        // The same self check guards scans, which reach this method after their own lookup.
        if (user.id == graph.appState.snapshot.currentUser?.id) {
            _state.update { it.copy(error = TransferError.CannotSendToSelf().message) }
            return
        }
        graph.haptics.selection()
        _state.update { it.copy(recipient = user) }
        go(SendStep.REVIEW)
    }

    private fun resolvePrefilledRecipient(username: String) {
        viewModelScope.launch {
            try {
                val user = graph.transfers.user(username)
                _state.update { it.copy(recipient = user) }
            } catch (error: Exception) {
                // Unlocking lets the sender choose another recipient instead of being held on a
                // username that failed to resolve.
                _state.update { it.copy(recipientLocked = false, error = error.message) }
            }
        }
    }

    /**
     * A scanned QR is parsed as a StockTap deep link and its username is resolved
     * through [com.ixverix.stocktapandroid.core.transfers.TransferService.user].
     * Returns whether it was handled.
     */
    fun handleScan(text: String): Boolean {
        // Text that does not parse as a deep link returns false so the caller can treat it as
        // unrecognised.
        val link = DeepLinkRouter.parse(text) ?: return false
        // Only user and send links carry a username; any other link type is rejected with a hint.
        val username = when (link) {
            is DeepLink.User -> link.username
            is DeepLink.Send -> link.username
            else -> null
        }
        if (username == null) {
            _state.update { it.copy(error = "That code isn't a StockTap profile. Ask them to show their receive code.") }
            return false
        }
        // A scan during an ongoing lookup counts as handled but starts no second lookup.
        if (_state.value.isBusy) return true
        _state.update { it.copy(isBusy = true, error = null) }
        viewModelScope.launch {
            try {
                val user = graph.transfers.user(username)
                _state.update { it.copy(isBusy = false) }
                // Hands off to chooseRecipient, which rejects the sender's own profile and moves
                // to review.
                chooseRecipient(user)
            } catch (error: Exception) {
                _state.update { it.copy(isBusy = false, error = error.message ?: "Couldn't find that person.") }
            }
        }
        return true
    }

    // endregion
    // region — 4. Tap -------------------------------------------

    /**
     * Starts a tap-to-send: creates a server intent, then pairs the receiver
     * through a status poll and, when NFC is available, by reading tags.
     */
    fun startTap() {
        val current = _state.value
        // Without an asset, an amount or a signed-in sender the tap does not start and state is
        // left unchanged.
        val asset = current.asset ?: return
        val amount = current.amount ?: return
        val sender = graph.appState.snapshot.currentPreview ?: return
        // Clears jobs from any earlier attempt without cancelling its server intent.
        stopTap(cancelRemote = false)
        _state.update { it.copy(recipient = null, intent = null, error = null, tap = TapPhase.Preparing) }
        tapStartJob = viewModelScope.launch {
            val intent = try {
                graph.transfers.createIntent(
                    TransferDraft(
                        sender,
                        asset,
                        amount,
                        TransferMethod.TAP,
                        null,
                        current.memo.takeIf { it.isNotBlank() },
                    ),
                )
            } catch (error: Exception) {
                // A failed intent creation ends in a Failed phase; failure marks errors that are
                // not TransferError as retryable.
                _state.update { it.copy(tap = failure(error)) }
                return@launch
            }
            // A sender who left the tap step, or started it again, while this intent was being
            // created gets no poll, reader or countdown for it, and it is cancelled on the server.
            if (coroutineContext[Job] !== tapStartJob) {
                // Errors from this cancel are ignored; the stale attempt simply ends.
                runCatching { graph.transfers.cancelIntent(intent.id) }
                return@launch
            }
            val nfcAvailability = graph.nfc.availability
            // Disabled and unsupported NFC still let the tap proceed through the poll, with a hint
            // to use the code instead.
            val nfcMessage = when (nfcAvailability) {
                NfcAvailability.AVAILABLE -> null
                NfcAvailability.DISABLED -> "NFC is off — turn it on in Settings, or have them scan the code."
                NfcAvailability.UNSUPPORTED -> "This phone has no NFC — have them scan the code instead."
            }
            _state.update { it.copy(intent = intent, tap = TapPhase.Searching(intent, nfcAvailability.isAvailable, nfcMessage)) }
            // The countdown runs from the server's expiry time for this intent.
            startCountdown(intent.expiresAt)
            // The poll always runs; the tag reader is added only when NFC is available, and the
            // first one to pair wins through onPaired.
            tapPollJob = viewModelScope.launch { TapAwaitRecipientCoroutine(this@SendViewModel, intent)() }
            if (nfcAvailability.isAvailable) {
                tapNfcJob = viewModelScope.launch { TapReadTagsCoroutine(this@SendViewModel, intent)() }
            }
        }
    }

    /**
     * Reads tags until one introduces a recipient, then attaches that
     * recipient to the intent.
     *
     * A tag that isn't a StockTap profile, or a failed lookup, sets
     * [TapPhase.Searching.nfcHint] and keeps listening rather than ending the tap.
     */
    internal suspend fun readTagsUntilPaired(intent: TransferIntent) {
        while (true) {
            val url = try {
                // Suspends until a tag is read or the job is cancelled.
                graph.nfc.readUrl()
            } catch (cancelled: CancellationException) {
                // Cancellation comes from onPaired or stopTap and ends reading quietly.
                return
            } catch (error: NfcException) {
                // NFC itself failed: report it and stop reading; the poll keeps running.
                _state.update { current ->
                    val search = current.tap as? TapPhase.Searching ?: return@update current
                    current.copy(tap = search.copy(nfcActive = false, nfcHint = error.message))
                }
                return
            } catch (error: Exception) {
                // A dropped read: wait briefly and pick up the next tag.
                delay(500)
                continue
            }
            val username = when (val link = DeepLinkRouter.parse(url)) {
                is DeepLink.User -> link.username
                is DeepLink.Send -> link.username
                else -> null
            }
            if (username == null) {
                _state.update { current ->
                    val search = current.tap as? TapPhase.Searching ?: return@update current
                    current.copy(tap = search.copy(nfcHint = "That tag isn't a StockTap profile. Try again."))
                }
                // After an unrecognised tag the reader pauses 800 ms before reading again.
                delay(800)
                continue
            }
            try {
                val user = graph.transfers.user(username)
                // The intent returned by the server after attaching replaces the one held in
                // state.
                val paired = graph.transfers.attachRecipient(intent.id, user)
                onPaired(paired, user)
                return
            } catch (cancelled: CancellationException) {
                return
            } catch (error: Exception) {
                // A failed lookup or attach shows its message as the hint and keeps listening
                // after the same 800 ms pause.
                _state.update { current ->
                    val search = current.tap as? TapPhase.Searching ?: return@update current
                    current.copy(tap = search.copy(nfcHint = error.message))
                }
                delay(800)
            }
        }
    }

    internal fun onPaired(intent: TransferIntent, user: UserPreview) {
        // Both the poll and the tag reader can report pairing; only the first is applied.
        if (_state.value.tap is TapPhase.Paired) return
        graph.haptics.success()
        // Cancelling both jobs stops the other pairing path. When called from the reader itself,
        // this method makes no suspending calls, so it still runs to the end.
        tapPollJob?.cancel()
        tapNfcJob?.cancel()
        _state.update { it.copy(intent = intent, tap = TapPhase.Paired(intent, user), recipient = user) }
        go(SendStep.REVIEW)
    }

    internal fun stopTap(cancelRemote: Boolean) {
        tapPollJob?.cancel()
        tapNfcJob?.cancel()
        tapPollJob = null
        tapNfcJob = null
        // Clearing this makes any startTap coroutine still creating an intent fail its identity
        // check and cancel that intent.
        tapStartJob = null
        countdownJob?.cancel()
        val intent = _state.value.intent
        // A paired intent is never cancelled here, because it now belongs to the transfer under
        // review.
        if (cancelRemote && intent != null && _state.value.tap !is TapPhase.Paired) {
            // The app's scope, since the view model's is already closed when onCleared stops the tap.
            graph.appScope.launch { runCatching { graph.transfers.cancelIntent(intent.id) } }
        }
        // The intent stays in state; only the phase and the countdown display are reset.
        _state.update { it.copy(tap = TapPhase.Idle, secondsLeft = null) }
    }

    private fun startCountdown(expiresAt: Instant) {
        // Only one countdown runs at a time; a new intent's expiry replaces the old one.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch { CountdownCoroutine(expiresAt, this@SendViewModel)() }
    }

    // endregion
    // region — 5. Confirm and send --------------------------------------------

    fun updateMemo(memo: String) = _state.update { it.copy(memo = memo.take(120)) }

    /**
     * The single confirmation on Review: creates the request or payment link,
     * or performs the transfer, and moves to the matching result step.
     */
    fun confirm() {
        val current = _state.value
        // The busy flag blocks a second confirmation while one is running.
        if (current.isBusy) return
        val asset = current.asset ?: return
        val amount = current.amount ?: return
        val from = graph.appState.snapshot.currentPreview ?: return
        val policy = graph.appState.snapshot.authorizationPolicy
        // A blank memo becomes null here and then an empty string when passed on, while
        // surrounding spaces are trimmed.
        val memo = current.memo.trim().takeIf { it.isNotEmpty() }
        // Busy is set before the launch, so a quick second tap is rejected synchronously.
        _state.update { it.copy(isBusy = true, error = null, errorRecovery = null) }
        viewModelScope.launch { confirmSend(this@SendViewModel, current, asset, amount, memo.orEmpty(), policy, from) }
    }

    fun retryTap() {
        // Drops TAP and REVIEW from history so back from the new tap step skips the failed
        // attempt. For example, step REVIEW with history STOCK, AMOUNT, METHOD, TAP becomes step
        // TAP with history STOCK, AMOUNT, METHOD.
        _state.update {
            it.copy(
                step = SendStep.TAP,
                history = it.history.filterNot { step -> step == SendStep.TAP || step == SendStep.REVIEW },
                error = null,
                errorRecovery = null,
            )
        }
        // startTap stops leftover tap jobs and creates a fresh intent.
        startTap()
    }

    fun sendAgain() {
        // The previous intent is not cancelled on the server, since that transfer has already been
        // handled.
        stopTap(cancelRemote = false)
        _state.update {
            // Builds a new state that keeps asset, quote, entry and asset list; every other field
            // falls back to SendUiState defaults.
            SendUiState(
                asset = it.asset,
                holding = graph.appState.snapshot.holding(it.asset?.ticker ?: ""),
                quote = it.quote,
                entry = it.entry,
                assets = it.assets,
                step = SendStep.METHOD,
                history = listOf(SendStep.STOCK, SendStep.AMOUNT),
            )
        }
    }

    // endregion

    internal fun failure(error: Exception) = TapPhase.Failed(
        message = error.message ?: "Something went wrong.",
        recovery = (error as? TransferError)?.recovery,
        retryable = (error as? TransferError)?.isRetryable ?: true,
    )

    override fun onCleared() {
        // The server intent is cancelled only if the screen closes while still on the tap step.
        stopTap(cancelRemote = _state.value.step == SendStep.TAP)
        super.onCleared()
    }
}

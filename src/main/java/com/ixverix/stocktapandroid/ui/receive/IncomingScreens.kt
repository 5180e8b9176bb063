/*
 * Three Compose screens handle incoming value: joining a tap session by token, claiming a
 * StockLink by code, and paying a StockRequest by code. Each screen keeps an IncomingPhase in
 * remembered state that starts at Loading, and a LaunchedEffect keyed on the token or code loads
 * through graph.transfers and moves it to Ready, Waiting, Failed or Done. The bottom bar and the
 * scrolling body both switch on that phase. The tap screen runs its whole flow inside its effect
 * and reruns it by bumping an attempt key. The claim and pay screens load once, then launch
 * claimLink or payRequest from a button and hand them the MutableState holders to write.
 */
package com.ixverix.stocktapandroid.ui.receive

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixverix.stocktapandroid.core.transfers.TransferError
import com.ixverix.stocktapandroid.core.util.DateFormatting
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockRequest
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.InfoRow
import com.ixverix.stocktapandroid.ui.components.LoadingStateView
import com.ixverix.stocktapandroid.ui.components.ProgressRing
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockLogoView
import com.ixverix.stocktapandroid.ui.components.StockTapAvatar
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.SuccessCheck
import com.ixverix.stocktapandroid.ui.components.TransferReceiptView
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme
import kotlinx.coroutines.launch

/**
 * Incoming flows: tap sessions, StockLink claims, and StockRequest payments.
 */

@Composable
fun JoinTapSessionScreen(token: String, onClose: () -> Unit) {
    // The graph supplies the transfers service, haptics and the app state that every screen in
    // this file reads.
    val graph = rememberAppGraph()
    // The snapshot is collected with lifecycle awareness; here it only supplies the viewer id for
    // the receipt.
    val snapshot by graph.appState.state.collectAsStateWithLifecycle()
    val colors = StockTapTheme.colors
    // The phase survives recomposition through remember and starts at Loading, so the first frame
    // shows the joining spinner before the effect runs.
    var phase by remember { mutableStateOf<IncomingPhase<TransferIntent>>(IncomingPhase.Loading) }
    // The retry counter is a key of the effect below, so pressing Try again (0 to 1, say) cancels
    // any running effect and starts the join from scratch.
    var attempt by remember { mutableStateOf(0) }
    // The effect restarts when either the token or the retry counter changes, and Compose cancels
    // its coroutine if the screen leaves composition, which also stops the wait for the sender.
    LaunchedEffect(token, attempt) {
        // On a retry the phase is still Failed, so resetting it to Loading first keeps the old
        // error from staying on screen during the new join.
        phase = IncomingPhase.Loading
        // Joining and waiting are wrapped in separate try blocks so each failure gets its own
        // fallback message.
        val intent = try {
            graph.transfers.joinSession(token)
        } catch (t: Exception) {
            // The exception's message is used when present. Only a TransferError contributes a
            // recovery hint; any other exception leaves the hint null.
            phase = IncomingPhase.Failed(
                t.message ?: "Couldn't join this tap.",
                (t as? TransferError)?.recovery,
            )
            // Returning here keeps a failed join from reaching the Waiting phase or the completion
            // wait.
            return@LaunchedEffect
        }
        // The light haptic marks a successful join; the stronger success haptic is kept for the
        // completed transfer.
        graph.haptics.impactLight()
        // Waiting carries the intent so the card and the sender's handle can be shown while the
        // effect stays suspended below.
        phase = IncomingPhase.Waiting(intent)
        try {
            // The effect suspends here until the transfer with this intent's id completes or the
            // call throws.
            val transfer = graph.transfers.awaitCompletion(intent.id)
            graph.haptics.success()
            // Done is set before the refresh, so the receipt appears without waiting for the
            // portfolio to reload.
            phase = IncomingPhase.Done(transfer)
            graph.appState.refresh()
        } catch (t: Exception) {
            phase = IncomingPhase.Failed(
                t.message ?: "The sender didn't confirm.",
                (t as? TransferError)?.recovery,
            )
        }
    }
    // The phase is copied into a plain local because a delegated property cannot be smart-cast,
    // and the when branches below need p's subtype fields.
    val current = phase

    ScreenScaffold(
        topBar = {
            StockTapTopBar(title = "Receiving", onClose = onClose)
        },
        bottomBar = {
            BottomActionBar {
                // Done offers one button that closes the screen. Failed offers a retry and a
                // close. Every other phase gets a single Cancel, which only calls onClose.
                when (current) {
                    is IncomingPhase.Done ->
                        StockTapButton(text = "Done", onClick = onClose)
                    is IncomingPhase.Failed -> {
                        Column {
                            // Retrying only bumps the counter; the effect keyed on it does the
                            // actual work.
                            StockTapButton(
                                text = "Try again",
                                onClick = { attempt += 1 },
                                leadingIcon = Icons.Rounded.Refresh,
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            StockTapButton(
                                text = "Close",
                                onClick = onClose,
                                style = ButtonStyle.SECONDARY,
                            )
                        }
                    }
                    else ->
                        StockTapButton(
                            text = "Cancel",
                            onClick = onClose,
                            style = ButtonStyle.SECONDARY,
                        )
                }
            }
        },
    ) { contentModifier ->
        Column(
            modifier = contentModifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            // Ready and Waiting share one branch because both carry a TransferIntent to show.
            when (val p = current) {
                is IncomingPhase.Ready, is IncomingPhase.Waiting -> {
                    // The value is taken from whichever of the two phases matched; the cast to
                    // Ready cannot fail because the branch admits only these two.
                    val intent = (p as? IncomingPhase.Waiting)?.value
                        ?: (p as IncomingPhase.Ready).value
                    ProgressRing(size = 72.dp)
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = "Waiting for ${intent.sender.handle} to confirm",
                        style = STType.headline,
                        color = colors.ink,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "They're approving the transfer on their phone.",
                        style = STType.subheadline,
                        color = colors.inkSecondary,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    IncomingIntentCard(intent)
                }
                IncomingPhase.Loading -> {
                    ProgressRing(size = 72.dp)
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = "Joining the tap…",
                        style = STType.headline,
                        color = colors.ink,
                    )
                }
                is IncomingPhase.Failed -> {
                    Spacer(modifier = Modifier.height(24.dp))
                    // The banner shows the stored message and the recovery hint, which is null for
                    // errors that are not a TransferError.
                    ErrorBanner(message = p.message, recovery = p.recovery)
                }
                is IncomingPhase.Done -> {
                    SuccessCheck(size = 88.dp)
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = "Received",
                        style = STType.largeTitle,
                        color = colors.ink,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // The sentence is built from the completed transfer rather than the intent, so
                    // it reflects the value that was actually recorded.
                    Text(
                        text = "${MoneyFormatter.usd(p.transfer.usdValue)} of " +
                            "${p.transfer.asset.ticker} from ${p.transfer.sender.handle} " +
                            "is in your portfolio.",
                        style = STType.subheadline,
                        color = colors.inkSecondary,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // The receipt gets the signed-in user's id so it can be drawn from the
                    // viewer's side.
                    TransferReceiptView(
                        transfer = p.transfer,
                        viewerId = snapshot.currentUser?.id ?: "",
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * This card shows the pending intent: the asset with its share count and a plus-signed dollar
 * value, then labelled rows for the sender, the quoted price and an optional note.
 */
@Composable
private fun IncomingIntentCard(intent: TransferIntent) {
    val colors = StockTapTheme.colors
    // The card's own padding is zero so the dividers run edge to edge while the row and column
    // supply their own insets.
    StCard(padding = 0) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StockLogoView(asset = intent.asset, size = 44.dp)
            Spacer(modifier = Modifier.width(12.dp))
            // A weight of 1 lets the name column take the leftover width, pushing the dollar
            // amount to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = intent.asset.name,
                    style = STType.subheadlineSemibold,
                    color = colors.ink,
                )
                Text(
                    text = "${MoneyFormatter.shares(intent.shares)} ${intent.asset.ticker}",
                    style = STType.footnote,
                    color = colors.inkSecondary,
                )
            }
            Text(
                text = "+${MoneyFormatter.usd(intent.usdValue)}",
                style = STType.headline,
                color = colors.accent,
            )
        }
        HairlineDivider()
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            InfoRow(label = "From", value = "${intent.sender.displayName} · ${intent.sender.handle}")
            HairlineDivider()
            InfoRow(label = "Price per share", value = MoneyFormatter.usd(intent.quotedPrice))
            // The note row appears only for a non-null, non-blank memo. Its divider sits inside
            // the same let, so an absent note leaves no trailing divider.
            intent.memo?.takeIf { it.isNotBlank() }?.let {
                HairlineDivider()
                InfoRow(label = "Note", value = it)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Incoming StockLink: preview the gift, tap to claim. Claiming requires the
// explicit button, never the deep link alone.
// ---------------------------------------------------------------------------

@Composable
fun ClaimLinkScreen(code: String, onClose: () -> Unit) {
    // The coroutine scope is tied to this composition, so a claim started from the button is
    // cancelled if the screen goes away.
    val graph = rememberAppGraph()
    val snapshot by graph.appState.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val colors = StockTapTheme.colors

    // Each piece of state is kept both as its MutableState holder and as a delegate. The delegates
    // serve reads and writes in this composable, while the holders are what claimLink receives so
    // it can update phase, error and loading from its coroutine.
    val phaseState = remember { mutableStateOf<IncomingPhase<StockLink>>(IncomingPhase.Loading) }
    var phase by phaseState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState

    // Keyed only on the code, this load runs once per code; this screen has no retry, and changes
    // to the snapshot do not rerun the ownership check.
    LaunchedEffect(code) {
        try {
            val link = graph.transfers.stockLink(code)
            // The self-ownership check runs before claimability, so the creator opening their own
            // link sees the Activity hint even if the link is also expired.
            phase = when {
                link.creator.id == snapshot.currentUser?.id ->
                    IncomingPhase.Failed(
                        TransferError.LinkOwnedBySelf().message ?: "",
                        "Manage it from Activity.",
                    )
                // The reasons are tested in order: claimed, then expired, then cancelled as the
                // fallback. A link that is both claimed and expired therefore reports that it was
                // claimed.
                !link.isClaimable() -> IncomingPhase.Failed(
                    when {
                        link.claimedBy != null -> "This StockLink was already claimed."
                        link.isExpired() -> "This StockLink has expired."
                        else -> "This StockLink was cancelled."
                    },
                    null,
                )
                else -> IncomingPhase.Ready(link)
            }
        } catch (t: Exception) {
            // A load failure follows the same pattern as the tap screen: the exception message
            // with a fallback, plus a recovery hint only from a TransferError.
            phase = IncomingPhase.Failed(
                t.message ?: "Couldn't load this StockLink.",
                (t as? TransferError)?.recovery,
            )
        }
    }
    // A local copy again allows smart casts in the bottom bar and body lambdas.
    val current = phase

    ScreenScaffold(
        topBar = {
            StockTapTopBar(title = "StockLink", onClose = onClose)
        },
        bottomBar = {
            BottomActionBar {
                // Only Ready offers the claim button. Done closes with a primary button, and every
                // other phase, including Loading and Failed, shows a secondary Close.
                when (val p = current) {
                    is IncomingPhase.Ready ->
                        StockTapButton(
                            text = "Claim ${MoneyFormatter.usdCompact(p.value.usdValueAtCreation)} " +
                                "of ${p.value.asset.ticker}",
                            isLoading = loading,
                            onClick = {
                                loading = true
                                errorMessage = null
                                scope.launch {
                                    // The claim uses the raw code rather than the loaded link,
                                    // so the server decides claimability again at claim time.
                                    // A failed claim keeps the phase at Ready so the user can
                                    // press Claim again; only the inline error changes.
                                    claimLink(graph, code, phaseState, errorMessageState, loadingState)
                                }
                            },
                        )
                    is IncomingPhase.Done ->
                        StockTapButton(text = "Done", onClick = onClose)
                    else ->
                        StockTapButton(
                            text = "Close",
                            onClick = onClose,
                            style = ButtonStyle.SECONDARY,
                        )
                }
            }
        },
    ) { contentModifier ->
        Column(
            modifier = contentModifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            // The body shows a spinner, an error, the receipt, or the link preview, depending on
            // the phase.
            when (val p = current) {
                IncomingPhase.Loading ->
                    LoadingStateView(message = "Opening StockLink…")
                is IncomingPhase.Failed -> {
                    ErrorBanner(message = p.message, recovery = p.recovery)
                }
                is IncomingPhase.Done -> {
                    SuccessCheck(size = 88.dp)
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = "Claimed",
                        style = STType.largeTitle,
                        color = colors.ink,
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    TransferReceiptView(
                        transfer = p.transfer,
                        viewerId = snapshot.currentUser?.id ?: "",
                    )
                }
                is IncomingPhase.Ready, is IncomingPhase.Waiting -> {
                    // The link is read from whichever of Ready or Waiting matched; the second cast
                    // cannot fail inside this branch.
                    val link = (p as? IncomingPhase.Ready)?.value
                        ?: (p as IncomingPhase.Waiting).value
                    // The verb is passed in, so the same header reads as a gift here and as a
                    // request on the pay screen.
                    SenderHeader(user = link.creator, verb = "sent you")
                    Spacer(modifier = Modifier.height(20.dp))
                    StockLogoView(asset = link.asset, size = 64.dp)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = MoneyFormatter.usd(link.usdValueAtCreation),
                        style = STType.displayAmount,
                        color = colors.ink,
                    )
                    Text(
                        text = "${MoneyFormatter.shares(link.shares)} ${link.asset.ticker} " +
                            "· ${link.asset.name}",
                        style = STType.subheadline,
                        color = colors.inkSecondary,
                        textAlign = TextAlign.Center,
                    )
                    // A non-blank message is shown in curly quotes inside a card; a null or blank
                    // one adds nothing, not even the spacer.
                    link.message?.takeIf { it.isNotBlank() }?.let { message ->
                        Spacer(modifier = Modifier.height(16.dp))
                        StCard {
                            Text(
                                text = "“$message”",
                                style = STType.body,
                                color = colors.ink,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // The expiry is formatted from the link itself, not from the moment the screen
                    // was opened.
                    Text(
                        text = "Claim before ${DateFormatting.full(link.expiresAt)}. " +
                            "Shares land in your portfolio instantly at the current price.",
                        style = STType.footnote,
                        color = colors.inkTertiary,
                        textAlign = TextAlign.Center,
                    )
                    // The inline error lives only in this branch, so it is drawn alongside the
                    // preview and never over the Failed or Done views.
                    errorMessage?.let { message ->
                        Spacer(modifier = Modifier.height(12.dp))
                        ErrorBanner(message = message)
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * The header draws a 40 dp avatar beside two lines: the display name followed by the given verb,
 * then the handle in the accent colour.
 */
@Composable
private fun SenderHeader(user: UserPreview, verb: String) {
    val colors = StockTapTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        StockTapAvatar(user = user, size = 40.dp)
        Spacer(modifier = Modifier.width(10.dp))
        Column {
            Text(
                text = "${user.displayName} $verb",
                style = STType.subheadlineSemibold,
                color = colors.ink,
            )
            Text(
                text = user.handle,
                style = STType.footnote,
                color = colors.accent,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Incoming StockRequest: preview the request and pay it from a holding of the
// requested asset.
// ---------------------------------------------------------------------------

@Composable
fun PayRequestScreen(code: String, onClose: () -> Unit) {
    // The state holder is kept as well as the delegate because payRequest receives the holder
    // itself, so it can read the current snapshot when it runs rather than the value captured at
    // the click.
    val graph = rememberAppGraph()
    val snapshotState = graph.appState.state.collectAsStateWithLifecycle()
    val snapshot by snapshotState
    val scope = rememberCoroutineScope()
    val colors = StockTapTheme.colors

    // As on the claim screen, each holder is passed to payRequest and each delegate serves this
    // composable; recovery is only read here, so it is a val delegate.
    val phaseState = remember { mutableStateOf<IncomingPhase<StockRequest>>(IncomingPhase.Loading) }
    var phase by phaseState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // The recovery hint sits apart from the error message so a pay failure can show both in the
    // inline banner.
    val recoveryState = remember { mutableStateOf<String?>(null) }
    val recovery by recoveryState

    // The request is loaded once per code, with the same self-ownership check first and then a
    // payability check.
    LaunchedEffect(code) {
        try {
            val request = graph.transfers.request(code)
            phase = when {
                // A requester opening their own request gets the RequestOwnedBySelf message and a
                // hint to share it instead.
                request.requester.id == snapshot.currentUser?.id ->
                    IncomingPhase.Failed(
                        TransferError.RequestOwnedBySelf().message ?: "",
                        "Share it with the person who should pay it.",
                    )
                // An unpayable request reports expiry if it is expired; otherwise it names its
                // status. A status label such as Declined yields "This request was already
                // declined."
                !request.isPayable() -> IncomingPhase.Failed(
                    if (request.isExpired()) "This request has expired."
                    else "This request was already ${request.status.label.lowercase()}.",
                    null,
                )
                else -> IncomingPhase.Ready(request)
            }
        } catch (t: Exception) {
            // Load failures use the exception message with a fallback and take a recovery hint
            // only from a TransferError.
            phase = IncomingPhase.Failed(
                t.message ?: "Couldn't load this request.",
                (t as? TransferError)?.recovery,
            )
        }
    }

    val current = phase
    // The request is derived only from Ready, so in any other phase the holding and quote below
    // are null.
    val request = (current as? IncomingPhase.Ready)?.value
    // The holding and quote are looked up by ticker on every recomposition, so they follow
    // snapshot updates. In a Waiting phase they stay null and the rows show None and a dash.
    val holding = request?.let { snapshot.holding(it.asset.ticker) }
    val quote = request?.let { snapshot.quote(it.asset.ticker) }

    ScreenScaffold(
        topBar = {
            StockTapTopBar(title = "Request", onClose = onClose)
        },
        bottomBar = {
            BottomActionBar {
                when (val p = current) {
                    is IncomingPhase.Ready ->
                        Column {
                            // The pay button is enabled only when a holding of the requested
                            // ticker exists; the caption below explains why when it does not.
                            StockTapButton(
                                text = "Pay ${p.value.amountText}",
                                isLoading = loading,
                                enabled = holding != null,
                                onClick = {
                                    loading = true
                                    errorMessage = null
                                    scope.launch {
                                        // The Ready phase captured at the click is passed along
                                        // with every state holder, so payRequest works on the
                                        // request the user saw.
                                        payRequest(graph, p, snapshotState, phaseState, errorMessageState, recoveryState, loadingState)
                                    }
                                },
                            )
                            // The missing-holding caption appears exactly when the button is
                            // disabled, since both depend on the same null check.
                            if (holding == null) {
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "You don't hold any ${p.value.asset.ticker} " +
                                        "to pay this with.",
                                    style = STType.caption,
                                    color = colors.danger,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    is IncomingPhase.Done ->
                        StockTapButton(text = "Done", onClick = onClose)
                    else ->
                        StockTapButton(
                            text = "Close",
                            onClick = onClose,
                            style = ButtonStyle.SECONDARY,
                        )
                }
            }
        },
    ) { contentModifier ->
        Column(
            modifier = contentModifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            when (val p = current) {
                // The body mirrors the claim screen: spinner, error, receipt, or request preview.
                IncomingPhase.Loading ->
                    LoadingStateView(message = "Opening request…")
                is IncomingPhase.Failed -> {
                    ErrorBanner(message = p.message, recovery = p.recovery)
                }
                is IncomingPhase.Done -> {
                    SuccessCheck(size = 88.dp)
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = "Paid",
                        style = STType.largeTitle,
                        color = colors.ink,
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    TransferReceiptView(
                        transfer = p.transfer,
                        viewerId = snapshot.currentUser?.id ?: "",
                    )
                }
                is IncomingPhase.Ready, is IncomingPhase.Waiting -> {
                    // The request is read from whichever of Ready or Waiting matched; the cast
                    // cannot fail inside this branch.
                    val stockRequest = (p as? IncomingPhase.Ready)?.value
                        ?: (p as IncomingPhase.Waiting).value
                    SenderHeader(user = stockRequest.requester, verb = "is requesting")
                    Spacer(modifier = Modifier.height(20.dp))
                    StockLogoView(asset = stockRequest.asset, size = 64.dp)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = stockRequest.amountText,
                        style = STType.displayAmount,
                        color = colors.ink,
                    )
                    Text(
                        text = "of ${stockRequest.asset.name}",
                        style = STType.subheadline,
                        color = colors.inkSecondary,
                    )
                    // A non-blank note is quoted in a card; a null or blank note adds nothing.
                    stockRequest.note?.takeIf { it.isNotBlank() }?.let { note ->
                        Spacer(modifier = Modifier.height(16.dp))
                        StCard {
                            Text(
                                text = "“$note”",
                                style = STType.body,
                                color = colors.ink,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    StCard(padding = 0) {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                            // The holding row shows the share quantity with the ticker, or None
                            // when the user holds none of the requested asset.
                            InfoRow(
                                label = "You hold",
                                value = holding
                                    ?.let { "${MoneyFormatter.shares(it.quantity)} ${stockRequest.asset.ticker}" }
                                    ?: "None",
                            )
                            HairlineDivider()
                            // The price comes from the snapshot's quote for the ticker, with a
                            // dash when no quote is loaded.
                            InfoRow(
                                label = "Current price",
                                value = quote?.let { MoneyFormatter.usd(it.price) } ?: "—",
                            )
                            HairlineDivider()
                            InfoRow(
                                label = "Expires",
                                value = DateFormatting.full(stockRequest.expiresAt),
                            )
                        }
                    }
                    // The pay error is shown inline with its recovery hint, and only while the
                    // request preview is visible.
                    errorMessage?.let { message ->
                        Spacer(modifier = Modifier.height(12.dp))
                        ErrorBanner(message = message, recovery = recovery)
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

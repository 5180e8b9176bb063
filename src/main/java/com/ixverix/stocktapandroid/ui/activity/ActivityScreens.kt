/*
 * Compose screens for the activity feed, one transfer, and one StockLink, all reading the shared
 * app state that `rememberAppGraph` exposes, collected with lifecycle awareness. The feed groups
 * `state.activity` by local date and passes a tapped item to the caller through `onItem`. Both
 * detail screens seed local state from the cached lists in app state, then fetch a fresh copy in a
 * `LaunchedEffect` keyed on the id or code. A cached entry therefore shows at once, and a failed
 * fetch becomes an on-screen error only when nothing was cached. `receiptText` and `shareText`
 * build and send the plain-text shares used by the transfer and link screens.
 */
package com.ixverix.stocktapandroid.ui.activity

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixverix.stocktapandroid.core.util.DateFormatting
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.ActivityItem
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockLinkStatus
import com.ixverix.stocktapandroid.model.Transfer
import com.ixverix.stocktapandroid.model.TransferStatus
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.CircleIconButton
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.EmptyStateView
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.InfoRow
import com.ixverix.stocktapandroid.ui.components.LoadingStateView
import com.ixverix.stocktapandroid.ui.components.QrCodeView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StatusBadge
import com.ixverix.stocktapandroid.ui.components.StockLogoView
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.ActivityRow
import com.ixverix.stocktapandroid.ui.components.TransferReceiptView
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme
import kotlinx.coroutines.launch

// MARK: - Activity feed.

@Composable
fun ActivityScreen(onItem: (ActivityItem) -> Unit) {
    val graph = rememberAppGraph()
    val state by graph.appState.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val colors = StockTapTheme.colors
    // The grouping is recomputed only when the `state.activity` list changes. `groupBy` keeps the
    // original order inside each group, and the groups are then ordered by key, largest first. For
    // example, items 1, 2 and 3 on days A, B and A give groups A:[1,3] and B:[2].
    val grouped = remember(state.activity) {
        state.activity.groupBy { DateFormatting.localDate(it.date) }.entries.sortedByDescending { it.key }
    }

    Column(Modifier.fillMaxSize()) {
        Text(
            "Activity",
            color = colors.ink,
            style = STType.screenTitle,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
        // The spinner is gated on `hasLoadedOnce`, so a first load does not show the pull
        // indicator. During that time the empty state's "Loading…" text stands in for it.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing && state.hasLoadedOnce,
            onRefresh = { scope.launch { refreshAppState(graph) } },
            modifier = Modifier.fillMaxSize(),
        ) {
            if (grouped.isEmpty()) {
                // The empty column still scrolls vertically, so a pull gesture reaches
                // `PullToRefreshBox` even when there are no rows to scroll.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    Spacer(Modifier.height(80.dp))
                    EmptyStateView(
                        icon = Icons.Rounded.History,
                        title = if (state.hasLoadedOnce) "No activity yet" else "Loading…",
                        message = if (state.hasLoadedOnce)
                            "Sent and received stock, StockLinks and requests will appear here."
                        else "Fetching your transfers.",
                    )
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    // Each date group adds two lazy items, a header and a card. Their keys come
                    // from the group's first item id, so they stay stable while that item leads
                    // its day. Lazy keys must be unique, so this depends on distinct activity ids.
                    grouped.forEach { (_, items) ->
                        item(key = "header_${items.first().id}") {
                            Text(
                                DateFormatting.dayLabel(items.first().date),
                                color = colors.inkTertiary,
                                style = STType.caption,
                                modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 8.dp),
                            )
                        }
                        item(key = "card_${items.first().id}") {
                            StCard {
                                // All of a day's rows sit in one card. Dividers go only between
                                // rows, never after the last one, and are inset by 68dp from the
                                // start.
                                items.forEachIndexed { index, item ->
                                    ActivityRow(item = item, onClick = { onItem(item) })
                                    if (index < items.lastIndex) {
                                        HairlineDivider(modifier = Modifier.padding(start = 68.dp))
                                    }
                                }
                            }
                        }
                    }
                    item(content = ComposableSingletonsActivityScreens.bottomSpacerItem)
                }
            }
        }
    }
}

// MARK: - Transfer detail.

@Composable
fun TransferDetailScreen(transferId: String, onBack: () -> Unit) {
    val graph = rememberAppGraph()
    val state by graph.appState.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val colors = StockTapTheme.colors

    // The transfer is seeded once from the cached `state.transfers`. Later changes to app state do
    // not replace it; only the fetch below or this screen's own writes do.
    var transfer by remember {
        mutableStateOf(state.transfers.firstOrNull { it.id == transferId })
    }
    var error by remember { mutableStateOf<String?>(null) }

    // The effect is keyed on `transferId`, so it runs on first composition and again only if the
    // id changes.
    LaunchedEffect(transferId) {
        // A transfer already in a terminal status is shown from the cache without a network call,
        // because its status will not move further.
        if (transfer?.status?.isTerminal == true) return@LaunchedEffect
        try {
            transfer = graph.transfers.transfer(transferId)
        } catch (e: Exception) {
            // A fetch failure is shown only when there is nothing cached to display. Over a cached
            // copy, the failure is silent and the cached data stays on screen.
            if (transfer == null) error = e.message ?: "Couldn't load this transfer."
        }
    }

    ScreenScaffold(topBar = {
        StockTapTopBar(
            title = "Transfer",
            onBack = onBack,
            trailing = {
                transfer?.let { current ->
                    CircleIconButton(
                        icon = Icons.Rounded.IosShare,
                        contentDescription = "Share receipt",
                        onClick = { shareText(context, receiptText(current, state.currentUser?.id.orEmpty())) },
                    )
                }
            },
        )
    }) { modifier ->
        Column(
            modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // The delegated `var` is copied into a local `val` so the null check can smart-cast it
            // for the branch below.
            val current = transfer
            if (current != null) {
                Spacer(Modifier.height(8.dp))
                TransferReceiptView(
                    transfer = current,
                    viewerId = state.currentUser?.id.orEmpty(),
                )
                Spacer(Modifier.height(16.dp))
                StCard {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        InfoRow(
                            label = "Transfer ID",
                            value = current.id,
                            monospaced = true,
                        )
                        HairlineDivider()
                        // Without a settlement reference, the word "Pending" is shown in the
                        // regular font. Only a real reference is monospaced.
                        InfoRow(
                            label = "Settlement",
                            value = current.settlementReference ?: "Pending",
                            monospaced = current.settlementReference != null,
                        )
                        HairlineDivider()
                        InfoRow(label = "Custody", value = "StockTap ledger")
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "Shares settle on the StockTap ledger. Both parties' devices signed this transfer, " +
                        "and the settlement reference is your proof of record.",
                    color = colors.inkTertiary,
                    style = STType.footnote,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                )
            } else if (error != null) {
                // The `?: ""` is required because a delegated property cannot be smart-cast after
                // the null check above.
                ErrorBanner(error ?: "")
            } else {
                LoadingStateView("Loading transfer…")
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The text is worded from the viewer's side, using the transfer's own direction and counterparty
 * helpers. An outgoing transfer reads "Sent <usd> of <ticker> (<n> shares) to <handle> on StockTap
 * · <date>". The date is `confirmedAt` when set, otherwise `createdAt`.
 */
fun receiptText(transfer: Transfer, viewerId: String): String {
    val outgoing = transfer.isOutgoing(viewerId)
    val other = transfer.counterparty(viewerId).handle
    return "${if (outgoing) "Sent" else "Received"} ${MoneyFormatter.usd(transfer.usdValue)} of " +
        "${transfer.asset.ticker} (${MoneyFormatter.shares(transfer.shares)} shares) " +
        "${if (outgoing) "to" else "from"} $other on StockTap · " +
        DateFormatting.full(transfer.confirmedAt ?: transfer.createdAt)
}

/**
 * A standard `ACTION_SEND` plain-text intent is wrapped in a system chooser with no title, so the
 * user picks the receiving app each time.
 */
fun shareText(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(intent, null))
}

// MARK: - StockLink detail.

@Composable
fun StockLinkDetailScreen(code: String, onBack: () -> Unit) {
    val graph = rememberAppGraph()
    val state by graph.appState.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = StockTapTheme.colors

    // Each state holder is kept as a `MutableState` object as well as a delegated `var`. That way
    // the same holders can be passed to `cancelStockLink`, which updates them from its coroutine.
    val linkState = remember { mutableStateOf(state.links.firstOrNull { it.code == code }) }
    var link by linkState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val cancellingState = remember { mutableStateOf(false) }
    var cancelling by cancellingState

    // Unlike the transfer screen, this always refetches, whatever the cached link's status, so a
    // claim or expiry made elsewhere is picked up.
    LaunchedEffect(code) {
        try {
            link = graph.transfers.stockLink(code)
        } catch (e: Exception) {
            if (link == null) error = e.message ?: "Couldn't load this StockLink."
        }
    }

    ScreenScaffold(
        topBar = { StockTapTopBar("StockLink", onBack = onBack) },
        bottomBar = {
            link?.let { current ->
                if (current.isClaimable()) {
                    BottomActionBar {
                        StockTapButton(
                            "Share link",
                            onClick = { shareText(context, current.shareText) },
                            leadingIcon = Icons.Rounded.IosShare,
                        )
                        Spacer(Modifier.height(10.dp))
                        // `cancelling` is set before the coroutine starts, so the button shows its
                        // loading state immediately, even before the request goes out.
                        StockTapButton(
                            "Cancel and return shares",
                            onClick = {
                                cancelling = true
                                scope.launch {
                                    // The link's code is sent and app state refreshed. On success the
                                    // returned link replaces local state, and its claimable flag
                                    // then hides this bar. On failure the message appears in the
                                    // banner under the summary card.
                                    cancelStockLink(graph, current, linkState, errorState, cancellingState)
                                }
                            },
                            style = ButtonStyle.DESTRUCTIVE,
                            isLoading = cancelling,
                        )
                    }
                }
            }
        },
    ) { modifier ->
        Column(
            modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val current = link
            if (current != null) {
                Spacer(Modifier.height(8.dp))
                StockLinkSummaryCard(current)
                Spacer(Modifier.height(20.dp))
                if (current.isClaimable()) {
                    // The QR code encodes `url`, while the share button sends `shareText`; the two
                    // values are separate fields on the link.
                    QrCodeView(text = current.url, size = 200.dp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Anyone who scans this or opens the link claims the shares.",
                        color = colors.inkSecondary,
                        style = STType.footnote,
                        textAlign = TextAlign.Center,
                    )
                }
                // Load failures set `error` only while `link` is null. With a link on screen, this
                // banner normally carries a cancellation failure.
                if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    ErrorBanner(error ?: "")
                }
            } else if (error != null) {
                ErrorBanner(error ?: "")
            } else {
                LoadingStateView("Loading StockLink…")
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shows the link's asset, share count and creation-time USD value, with a status badge and a block
 * of date and claim details under a divider.
 */
@Composable
fun StockLinkSummaryCard(link: StockLink, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    StCard(modifier = modifier) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            StockLogoView(asset = link.asset, size = 44.dp)
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the free width, pushing the value-and-status column to the
            // end edge.
            Column(Modifier.weight(1f)) {
                Text(link.asset.name, color = colors.ink, style = STType.subheadlineSemibold)
                Text(
                    "${MoneyFormatter.shares(link.shares)} ${link.asset.ticker}",
                    color = colors.inkSecondary,
                    style = STType.footnote,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(MoneyFormatter.usd(link.usdValueAtCreation), color = colors.ink, style = STType.headline)
                // Link statuses are mapped onto transfer statuses so the same badge can be reused:
                // an active link reads as pending, and a claimed one as confirmed. Because the
                // `when` is an expression with no `else`, a new `StockLinkStatus` member will not
                // compile until it is mapped here.
                StatusBadge(
                    status = when (link.status) {
                        StockLinkStatus.ACTIVE -> TransferStatus.PENDING
                        StockLinkStatus.CLAIMED -> TransferStatus.CONFIRMED
                        StockLinkStatus.EXPIRED -> TransferStatus.EXPIRED
                        StockLinkStatus.CANCELLED -> TransferStatus.CANCELLED
                    },
                )
            }
        }
        HairlineDivider()
        Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            InfoRow(label = "Created", value = DateFormatting.full(link.createdAt))
            HairlineDivider()
            // Only the label changes tense through `isExpired()`. The value shown is `expiresAt`
            // in both cases.
            InfoRow(
                label = if (link.isExpired()) "Expired" else "Expires",
                value = DateFormatting.full(link.expiresAt),
            )
            // The claimer row, and its divider, appear only once the link has a `claimedBy` user.
            link.claimedBy?.let { user ->
                HairlineDivider()
                InfoRow(label = "Claimed by", value = "${user.displayName} · ${user.handle}")
            }
            // Null, empty or whitespace-only messages are dropped, so no empty "Message" row is
            // drawn.
            link.message?.takeIf { it.isNotBlank() }?.let { message ->
                HairlineDivider()
                InfoRow(label = "Message", value = message)
            }
        }
    }
}

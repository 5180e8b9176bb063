/*
 * Runs a multi-step flow for sending or requesting stock. SendFlowScreen obtains a SendViewModel,
 * collects its SendUiState and the app snapshot, and shows one step composable chosen by
 * state.step inside an AnimatedContent. Each step reads fields of that same SendUiState and
 * reports user input back to the view model, either through direct calls such as chooseAsset,
 * setMode, preset, chooseMethod, chooseRecipient and handleScan, or through small callable objects
 * wrapping the model. Moving between steps happens only when the model emits a new step, and that
 * change drives the slide animation. The success, link-ready and request-ready steps register
 * their own back handling that leaves the flow, while the earlier steps step back through
 * model.back().
 */
package com.ixverix.stocktapandroid.ui.send

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixverix.stocktapandroid.core.util.DateFormatting
import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockRequest
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.state.AppSnapshot
import com.ixverix.stocktapandroid.ui.activity.shareText
import com.ixverix.stocktapandroid.ui.components.BottomActionBar
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.EmptyStateView
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.InfoRow
import com.ixverix.stocktapandroid.ui.components.LoadingStateView
import com.ixverix.stocktapandroid.ui.components.NumericKeypad
import com.ixverix.stocktapandroid.ui.components.QrCodeView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockLogoView
import com.ixverix.stocktapandroid.ui.components.StockRow
import com.ixverix.stocktapandroid.ui.components.StockTapAvatar
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapChip
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.SuccessCheck
import com.ixverix.stocktapandroid.ui.components.TransferReceiptView
import com.ixverix.stocktapandroid.ui.components.UserRow
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.home.icon
import com.ixverix.stocktapandroid.ui.onboarding.fieldColors
import com.ixverix.stocktapandroid.ui.scan.QrScannerView
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapColors
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

import java.math.BigDecimal

// Entry composable of the send flow: wires the view model, back handling and the animated step switcher.
@Composable
fun SendFlowScreen(prefill: SendPrefill, onClose: () -> Unit) {
    // The graph is the app-wide dependency holder; keying remember on it means the factory object
    // is rebuilt only when a different graph instance comes back.
    val graph = rememberAppGraph()
    // The factory ignores modelClass and always builds a SendViewModel from graph and prefill; the
    // unchecked cast holds only because the viewModel call below asks for exactly that type.
    val factory = remember(graph) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SendViewModel(graph, prefill) as T
        }
    }
    // viewModel looks the instance up by the key "send" in the current ViewModelStoreOwner, so an
    // existing model survives recomposition and configuration changes, and the factory, along with
    // the prefill it captured, runs only when no model is stored under that key yet.
    val model: SendViewModel = viewModel(key = "send", factory = factory)
    // The by-delegate re-reads the collected value, so every new SendUiState recomposes this
    // screen; collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    // The app snapshot supplies the holdings, recent counterparties and current user that some
    // steps need and that SendUiState does not carry.
    val appSnapshot by graph.appState.state.collectAsStateWithLifecycle()

    // Steps back inside the flow; closes the screen once there is no earlier step.
    val goBack = remember(onClose, model) { { if (!model.back()) onClose() } }

    // While a later-composed step registers its own BackHandler, that handler takes precedence,
    // because back callbacks run newest first; this is how the success and ready steps close
    // instead of stepping back.
    BackHandler { goBack() }

    // Only a change of state.step starts a transition; other state changes recompose the current
    // step in place. The horizontal offset is a fifth of the width, so on a 1080 px wide screen
    // the new step starts 216 px off to one side. Direction follows SendStep's declaration order,
    // and an equal ordinal counts as forward.
    AnimatedContent(
        targetState = state.step,
        transitionSpec = {
            // Slide in from the right when moving forward, from the left when moving back.
            val forward = targetState.ordinal >= initialState.ordinal
            (slideInHorizontally { w -> if (forward) w / 5 else -w / 5 } + fadeIn()) togetherWith
                (slideOutHorizontally { w -> if (forward) -w / 5 else w / 5 } + fadeOut())
        },
        label = "send",
    ) { step ->
        when (step) {
            // Holdings are mapped to their assets, which is the list a send may pick from;
            // requests ignore this list and use state.assets.
            SendStep.STOCK -> ChooseStockStep(state, model, appSnapshot.holdings.map { it.asset }, goBack)
            SendStep.AMOUNT -> AmountStep(state, model, goBack)
            SendStep.METHOD -> MethodStep(state, model, goBack)
            // Recent counterparties come from the app snapshot, not from the view model, so they
            // stay the same while the user types a search.
            SendStep.RECIPIENT -> RecipientStep(state, model, appSnapshot.recentCounterparties, goBack)
            SendStep.SCAN -> ScanRecipientStep(state, model, goBack)
            SendStep.TAP -> TapStep(state, model, goBack)
            SendStep.REVIEW -> ReviewStep(state, model, goBack)
            // The success step gets the signed-in user's id for the receipt; onClose is passed
            // instead of goBack, so this step can only leave the flow.
            SendStep.SUCCESS -> SuccessStep(state, model, appSnapshot.currentUser?.id ?: "", onClose)
            // Neither ready step gets the model; each receives only its nullable result object and
            // the close callback.
            SendStep.LINK_READY -> LinkReadyStep(state.link, onClose)
            SendStep.REQUEST_READY -> RequestReadyStep(state.request, onClose)
        }
    }
}

// Choose-stock step of the send flow: a top bar, a search field, and a lazily
// built list of stocks or an empty-state message.
@Composable
private fun ChooseStockStep(
    state: SendUiState,
    model: SendViewModel,
    heldAssets: List<Asset>,
    onBack: () -> Unit,
) {
    // Theme colors are read once here and reused by the rows below.
    val colors = StockTapTheme.colors
    // App state is collected again here rather than passed in, so each row can look up the user's
    // holding for its ticker.
    val appState by rememberAppGraph().appState.state.collectAsStateWithLifecycle()
    // The query is trimmed before matching, so "  aapl " matches ticker AAPL; a query that is
    // empty after trimming applies no filter.
    val needle = state.assetQuery.trim()
    // Requests can pick from all stocks; sends only from the user's holdings.
    val displayed: List<Asset> = if (state.isRequest) {
        // In request mode the list is state.assets exactly as the model provides it; the trimmed
        // query is not applied to it here.
        state.assets
    } else {
        // A held asset stays when the query is a case-insensitive substring of its ticker or its
        // name; for example "ppl" keeps an asset named "Apple" even though its ticker does not
        // contain it.
        heldAssets.filter {
            needle.isEmpty() ||
                it.ticker.contains(needle, ignoreCase = true) ||
                it.name.contains(needle, ignoreCase = true)
        }
    }

    // ScreenScaffold hands a modifier to the content lambda, and the Column applies it so the
    // content sits inside the scaffold's insets.
    ScreenScaffold(
        topBar = {
            StockTapTopBar(
                title = if (state.isRequest) "Request which stock?" else "Send which stock?",
                onBack = onBack,
            )
        },
    ) { modifier ->
        Column(modifier = modifier) {
            // The field shows state.assetQuery from the model, so each keystroke goes out through
            // ChooseStockQueryReference(model) and appears only once the model emits the updated
            // query.
            OutlinedTextField(
                value = state.assetQuery,
                onValueChange = ChooseStockQueryReference(model),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                singleLine = true,
                placeholder = {
                    Text("Search by name or ticker", color = colors.inkTertiary, style = STType.body)
                },
                leadingIcon = {
                    Icon(Icons.Rounded.Search, contentDescription = null, tint = colors.inkTertiary)
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    imeAction = ImeAction.Search,
                ),
                textStyle = STType.body.copy(color = colors.ink),
                shape = STShapes.control,
                colors = fieldColors(),
            )

            Spacer(Modifier.height(16.dp))

            // With nothing to show, loading takes priority: the spinner appears while
            // isLoadingAssets is true, even if a query is also typed.
            if (displayed.isEmpty()) {
                if (state.isLoadingAssets) {
                    LoadingStateView("Loading stocks…")
                } else {
                    // "No matches" is used when requesting or when the user holds something,
                    // because then the emptiness came from the filter or the asset list; otherwise
                    // the user holds nothing and the message explains how stock arrives.
                    EmptyStateView(
                        icon = Icons.Rounded.ShowChart,
                        title = if (state.isRequest || heldAssets.isNotEmpty()) "No matches" else "Nothing to send yet",
                        message = if (state.isRequest || heldAssets.isNotEmpty()) {
                            "Try another name or ticker."
                        } else {
                            "Once someone sends you stock, you can pass it on from here."
                        },
                    )
                }
            } else {
                // The list has only two items, a caption and one card, so all stock rows in the
                // card are composed together rather than one lazy item per row.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item {
                        Text(
                            text = if (state.isRequest) "ALL STOCKS" else "YOUR HOLDINGS",
                            style = STType.caption,
                            color = colors.inkTertiary,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                        )
                    }
                    item {
                        StCard(Modifier.padding(horizontal = 16.dp), 0) {
                            // Every row reads the full displayed list, so the order matches the
                            // holdings or state.assets order with no sorting.
                            displayed.forEachIndexed { index, asset ->
                                val units = appState.holding(asset.ticker)?.quantity?.toDouble() ?: 0.0
                                // The divider is drawn before every row except the first, which
                                // puts lines only between rows.
                                if (index > 0) HorizontalDivider(color = colors.hairline)
                                // Tapping a row only calls chooseAsset; the view model decides
                                // which step follows.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { model.chooseAsset(asset) }
                                        .padding(horizontal = 20.dp, vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(asset.name, style = STType.body, color = colors.ink,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Spacer(Modifier.height(2.dp))
                                        Text(asset.ticker, style = STType.caption, color = colors.inkTertiary)
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        // units is the holding quantity as a Double, or 0.0 when
                                        // the user holds none of the stock, as happens for
                                        // requests. It is printed with plain toString, for example
                                        // "2.5" or "0.0", not through MoneyFormatter.
                                        Text(
                                            units.toString(),
                                            style = STType.caption,
                                            color = colors.inkSecondary,
                                        )
                                        Spacer(Modifier.height(4.dp))
                                        Icon(
                                            imageVector = Icons.Rounded.ChevronRight,
                                            contentDescription = null,
                                            tint = colors.inkTertiary,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                }
                            }
                        }
                        // The bottom spacer lives inside the same item as the card, so it scrolls
                        // with the card.
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }
}

/**
 * Lays out search results as StockRow entries inside a ColumnScope. Each row looks up the quote
 * and holding for its ticker through appState.value, so a change in that State recomposes the
 * rows. Tapping a row calls chooseAsset, the same as in ChooseStockStep.
 */
@Composable
private fun ColumnScope.ChooseStockStepList(
    searchResults: List<Asset>,
    model: SendViewModel,
    appState: State<AppSnapshot>,
) {
    searchResults.forEachIndexed { index, asset ->
        val quote = appState.value.quote(asset.ticker)
        val holding = appState.value.holding(asset.ticker)
        StockRow(
            asset = asset,
            quote = quote,
            holding = holding,
            onClick = { model.chooseAsset(asset) },
            showChevron = true,
        )
        // Dividers go only between rows, and the 68 dp start inset keeps them clear of the row's
        // leading area.
        if (index < searchResults.lastIndex) {
            HairlineDivider(modifier = Modifier.padding(start = 68.dp))
        }
    }
}

/**
 * Amount-entry screen: the keypad and Continue button sit in the bottom bar, and the body is drawn
 * by AmountStepBody. The amount text itself is held in state.entry by the model, not in this
 * composable.
 */
@Composable
private fun AmountStep(
    state: SendUiState,
    model: SendViewModel,
    onBack: () -> Unit,
) {
    val colors = StockTapTheme.colors
    // Without a chosen asset this composable returns before emitting anything, so the step renders
    // empty.
    val asset = state.asset ?: return
    // The mode flag is computed once here and passed down, so the body and chips agree on the mode
    // within one composition.
    val isUsdMode = state.entry.mode == AmountMode.USD

    ScreenScaffold(
        topBar = {
            StockTapTopBar(
                title = if (state.isRequest) "Request ${asset.ticker}" else "Send ${asset.ticker}",
                onBack = onBack,
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp),
            ) {
                // Key presses go to AmountKeyReference(model); the keypad holds no text of its
                // own.
                NumericKeypad(AmountKeyReference(model))
                Spacer(Modifier.height(12.dp))
                // Whether Continue is enabled is decided by the model through
                // canContinueFromAmount, not checked on this screen.
                StockTapButton(
                    text = "Continue",
                    onClick = AmountContinueReference(model),
                    enabled = state.canContinueFromAmount,
                )
            }
        },
    ) { modifier ->
        AmountStepBody(state, asset, isUsdMode, model, colors, modifier)
    }
}

// ─── Amount entry ────────────────────────────────────────────────────────────

@Composable
private fun AmountStepBody(
    state: SendUiState,
    asset: Asset,
    usdMode: Boolean,
    model: SendViewModel,
    colors: StockTapColors,
    modifier: Modifier,
) {
    // The column takes the scaffold modifier plus 16 dp side padding; its weighted spacers need
    // the full height that modifier provides.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier.padding(horizontal = 16.dp)) {
        // Asset summary row.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            StockLogoView(asset, size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text(asset.name, style = STType.subheadlineSemibold, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A price that is zero or negative is treated as not loaded yet and shows
                // "Fetching price…" instead of a dollar figure.
                Text(
                    if (state.price > BigDecimal.ZERO) "${MoneyFormatter.usd(state.price)} per share" else "Fetching price…",
                    style = STType.footnote, color = colors.inkSecondary,
                )
            }
            // The available balance appears only for sends where the user holds the stock;
            // requests never show it.
            if (!state.isRequest && state.holding != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text("Available", style = STType.caption, color = colors.inkTertiary)
                    // Quantity is formatted with MoneyFormatter.shares and gets an " sh" suffix.
                    Text("${MoneyFormatter.shares(state.holding.quantity)} sh", style = STType.footnoteSemibold, color = colors.ink)
                }
            }
        }

        // This spacer and the one after the mode chips both take weight 1f, so leftover height is
        // split evenly and the amount block sits centered between the header and the lower
        // controls.
        Spacer(Modifier.weight(1f))

        // The amount being entered (USD or shares depending on the mode).
        val mainText = state.entry.displayText
        // In "$$mainText" the first $ is a literal and the second starts the template, so a
        // displayText of "12.5" shows "$12.5" in USD mode and "12.5" in shares mode. An empty
        // entry is drawn in the tertiary ink color.
        Text(
            if (usdMode) "$$mainText" else mainText,
            style = STType.amountEntry,
            color = if (state.entry.isEmpty) colors.inkTertiary else colors.ink,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        Spacer(Modifier.height(6.dp))

        // Live "≈" equivalent in the other denomination (falls back to zero before the
        // user types anything).
        Text(
            state.equivalentText ?: if (usdMode) "≈ 0 ${asset.ticker}" else "≈ $0.00",
            style = STType.subheadline,
            color = colors.inkSecondary,
        )

        Spacer(Modifier.height(16.dp))

        // Mode toggle: enter the amount in dollars or in shares.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a chip only calls model.setMode. The usdMode flag shown here comes from the
            // caller, so the toggle takes effect on the next recomposition.
            StockTapChip(label = "USD", selected = usdMode, onClick = { model.setMode(AmountMode.USD) })
            StockTapChip(label = "Shares", selected = !usdMode, onClick = { model.setMode(AmountMode.SHARES) })
        }

        Spacer(Modifier.weight(1f))

        // Inline validation / warning.
        if (state.error != null) {
            // The model's error wins over amountProblem, so at most one message shows; both add 12
            // dp below themselves.
            ErrorBanner(message = state.error)
            Spacer(Modifier.height(12.dp))
        } else if (state.amountProblem != null) {
            // The amount problem is shown as centered danger-colored text rather than a banner.
            Text(
                state.amountProblem ?: "",
                style = STType.footnote,
                color = colors.danger,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
        }

        // Quick-amount chips change with the mode (share counts when entering shares).
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // USD presets are whole dollars (5, 10, 25 and 100). Share presets are built from
            // strings, so "0.1".toBigDecimal() is exactly one tenth, with no binary rounding
            // error.
            if (usdMode) {
                for (amount in listOf(5, 10, 25, 100)) {
                    StockTapChip(
                        label = "$$amount",
                        selected = false,
                        onClick = { model.preset(amount.toBigDecimal()) },
                    )
                }
            } else {
                for (shares in listOf("0.1", "0.5", "1")) {
                    StockTapChip(
                        label = shares,
                        selected = false,
                        onClick = { model.preset(shares.toBigDecimal()) },
                    )
                }
            }
            // Max calls useMax without a preset value, so the amount comes from the view model
            // rather than from this screen.
            if (!state.isRequest && state.holding != null) {
                // Max appears under the same condition as the Available figure: a send with a
                // holding.
                StockTapChip(
                    label = "Max",
                    selected = false,
                    onClick = AmountMaxReference(model),
                )
            }
        }
        // A fixed 12 dp keeps the chips off the bottom bar.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Lists TransferMethod.quickActions as tappable rows; tapping calls chooseMethod, and the model
 * picks the next step. Like AmountStep, it renders nothing without an asset.
 */
@Composable
private fun MethodStep(state: SendUiState, viewModel: SendViewModel, onBack: () -> Unit) {
    val colors = StockTapTheme.colors
    val asset = state.asset ?: return
    // A missing USD or share value is shown as zero rather than hiding the summary.
    val usd = state.usdValue ?: BigDecimal.ZERO
    ScreenScaffold(
        topBar = { StockTapTopBar(title = "How do you want to send?", onBack = onBack) },
    ) { modifier ->
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            Text(
                MoneyFormatter.usd(usd) + " of " + asset.ticker + " \u00b7 " +
                    MoneyFormatter.shares(state.shareValue ?: BigDecimal.ZERO) + " shares",
                style = STType.subheadline,
                color = colors.inkSecondary,
            )
            Spacer(Modifier.height(16.dp))
            // Zero card padding lets each MethodRow reach the card edges and supply its own 16 dp
            // padding.
            StCard(padding = 0) {
                TransferMethod.quickActions.forEachIndexed { index, method ->
                    MethodRow(method) { viewModel.chooseMethod(method) }
                    // Divider between rows, inset past the row icon; none after the last row.
                    if (index < TransferMethod.quickActions.lastIndex) {
                        // The inset equals the row's 16 dp start padding plus its 38 dp icon box
                        // plus the 12 dp spacer (16 + 38 + 12 = 66), so the line starts under the
                        // title text.
                        HairlineDivider(Modifier.padding(start = 66.dp))
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

private enum class Step { Method, Amount, Confirm, Result }

/**
 * A full-width clickable row: an accent-tinted 38 dp icon tile, the method's long title and
 * subtitle, and a trailing arrow. The icon comes from the method.icon extension imported from the
 * home package.
 */
@Composable
private fun MethodRow(method: TransferMethod, onClick: () -> Unit) {
    val colors = StockTapTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(STShapes.control)
                .background(colors.accentTint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = method.icon,
                contentDescription = null,
                tint = colors.accent,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(method.longTitle, color = colors.ink, style = STType.subheadlineSemibold)
            Text(method.subtitle, color = colors.inkSecondary, style = STType.footnote)
        }
        // The auto-mirrored arrow flips in right-to-left layouts, so it always points toward the
        // next screen.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.inkTertiary,
        )
    }
}

/**
 * Draws total small pills: the one at index current is 18 dp wide in the accent color, and the
 * others are 6 dp in ink20. For current = 1 and total = 3 the widths are 6, 18 and 6 dp. A current
 * outside 0 until total highlights none, and total 0 draws nothing.
 */
@Composable
private fun StepDots(current: Int, total: Int) {
    val colors = StockTapTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        repeat(total) { i ->
            Box(
                Modifier
                    .width(if (i == current) 18.dp else 6.dp)
                    .height(6.dp)
                    .clip(STShapes.pill)
                    .background(if (i == current) colors.accent else colors.ink20)
            )
        }
    }
}

/**
 * Recipient search: the handle field round-trips through the model via
 * RecipientSearchReference(model), and the list shows either recent counterparties or the model's
 * search results depending on query length.
 */
@Composable
private fun RecipientStep(
    state: SendUiState,
    model: SendViewModel,
    recents: List<UserPreview>,
    onBack: () -> Unit,
) {
    val colors = StockTapTheme.colors
    ScreenScaffold(
        topBar = {
            StockTapTopBar(title = "Send to", onBack = onBack)
        },
        content = { modifier ->
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The "@" is a prefix drawn beside the text, so it is not part of
                // state.searchQuery. The keyboard is ASCII with autocorrect off and no
                // capitalization, matching lowercase handles.
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = RecipientSearchReference(model),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    prefix = {
                        Text("@", style = STType.body, color = colors.accent)
                    },
                    placeholder = {
                        Text("username", style = STType.body, color = colors.inkTertiary)
                    },
                    singleLine = true,
                    textStyle = STType.body.copy(color = colors.ink),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Search,
                    ),
                    shape = STShapes.control,
                    colors = fieldColors(),
                )

                // The error banner sits between the field and the list, so it stays visible
                // whichever list is shown.
                if (state.error != null) {
                    Spacer(Modifier.height(12.dp))
                    ErrorBanner(state.error, modifier = Modifier.padding(horizontal = 16.dp))
                }
                Spacer(Modifier.height(16.dp))

                // Below two characters the list shows recent recipients instead of search results.
                val showingRecents = state.searchQuery.length < 2
                // The length is not trimmed: "a" shows recents, while "ab" or "a " switches to
                // searchResults.
                val rows = if (showingRecents) recents else state.searchResults

                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // With no rows, a running search shows the spinner first, even on the recents
                    // side; otherwise the message depends on whether the user is still below two
                    // characters.
                    if (rows.isEmpty()) {
                        item {
                            when {
                                state.isSearching -> LoadingStateView(message = "Searching…")
                                showingRecents -> EmptyStateView(
                                    icon = Icons.Rounded.PersonSearch,
                                    title = "Search for a handle",
                                    message = "Type at least two characters of a friend's @username.",
                                )
                                else -> EmptyStateView(
                                    icon = Icons.Rounded.PersonSearch,
                                    title = "No one found",
                                    message = "Check the spelling — handles are lowercase.",
                                )
                            }
                        }
                    } else {
                        item {
                            Text(
                                text = if (showingRecents) "RECENT" else "RESULTS",
                                style = STType.caption,
                                color = colors.inkTertiary,
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                            )
                        }
                        item {
                            StCard(modifier = Modifier.padding(horizontal = 16.dp)) {
                                // Each row's click lambda is remembered with model and recipient
                                // as keys, so it stays the same object across recompositions yet
                                // is rebuilt when the row's recipient changes, and it never calls
                                // with an old recipient.
                                rows.forEachIndexed { index, recipient ->
                                    UserRow(
                                        user = recipient,
                                        onClick = remember(model, recipient) {
                                            { model.chooseRecipient(recipient) }
                                        },
                                    )
                                    if (index < rows.lastIndex) {
                                        // The 68 dp inset starts the divider past the avatar area;
                                        // no divider follows the last row.
                                        HairlineDivider(Modifier.padding(start = 68.dp))
                                    }
                                }
                            }
                            // The trailing spacer belongs to the card's item, so it scrolls along
                            // with the list.
                            Spacer(Modifier.height(24.dp))
                        }
                    }
                }
            }
        },
    )
}

// Finds the recipient either by scanning their QR code or from a pasted link.
@Composable
private fun ScanRecipientStep(
    state: SendUiState,
    model: SendViewModel,
    onBack: () -> Unit,
) {
    // The pasted link lives only in local remembered state, not in the model, so it is lost when
    // this step leaves composition. The scanner is paused while state.isBusy is true, so it does
    // not report another code during a lookup.
    val colors = StockTapTheme.colors
    var pasted by remember { mutableStateOf("") }
    ScreenScaffold(
        topBar = {
            StockTapTopBar(title = "Scan their code", onBack = onBack)
        },
    ) { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Scanned values and the pasted link both go to model.handleScan, so the lookup, busy
            // and error handling live in one place.
            QrScannerView(
                onQrScanned = { value -> model.handleScan(value) },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                paused = state.isBusy,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Ask them to open StockTap → their handle → receive code.",
                style = STType.footnote,
                color = colors.inkSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // The busy indicator and the error banner are checked independently, so both can show
            // at once.
            if (state.isBusy) {
                Spacer(Modifier.height(12.dp))
                LoadingStateView(message = "Looking up…")
            }
            state.error?.let { err ->
                Spacer(Modifier.height(12.dp))
                ErrorBanner(message = err)
            }
            Spacer(Modifier.height(20.dp))
            Text("OR PASTE A LINK", style = STType.caption, color = colors.inkTertiary)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field edits only the local pasted value; nothing reaches the model until
                // "Use" is tapped.
                OutlinedTextField(
                    value = pasted,
                    onValueChange = { pasted = it },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text(
                            "https://link.example/u/…",
                            style = STType.subheadline,
                            color = colors.inkTertiary,
                        )
                    },
                    singleLine = true,
                    shape = STShapes.control,
                    colors = fieldColors(),
                    textStyle = STType.subheadline.copy(color = colors.ink),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // "Use" passes the pasted text exactly as typed, untrimmed and possibly empty, to
                // the same handleScan used by the camera.
                StockTapChip("Use", true, onClick = { model.handleScan(pasted) })
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Review step of a transfer: the summary card, the note field, the error banner
// and the bottom action area.
@Composable
private fun ReviewStep(state: SendUiState, model: SendViewModel, onBack: () -> Unit) {
    // The graph is needed here for the authorizer, the biometrics label and the authorization
    // policy in the app snapshot.
    val colors = StockTapTheme.colors
    val graph = rememberAppGraph()
    val asset = state.asset ?: return
    val usd = state.usdValue ?: BigDecimal.ZERO
    val shares = state.shareValue ?: BigDecimal.ZERO
    // The policy is passed with the USD value to the authorizer, which decides whether this amount
    // will trigger a device-authentication prompt.
    val policy = graph.appState.snapshot.authorizationPolicy
    // The biometric hint shows only for sends that will prompt for device
    // authentication; requests never do.
    val biometric = !state.isRequest && graph.authorizer
        .willPromptForDeviceAuthentication(usd, policy)
    // Requests take priority over the method when choosing the title, so a request never reads as
    // a StockLink review.
    val title = when {
        state.isRequest -> "Review request"
        state.method == TransferMethod.LINK -> "Review StockLink"
        else -> "Review"
    }
    // A TAP send with no intent but an error counts as ambiguous: the primary action becomes "Tap
    // again" (retryTap) instead of send, and the biometric hint is hidden.
    val ambiguous = state.method == TransferMethod.TAP && state.intent == null && state.error != null
    // The bottom bar uses imePadding so the confirm button stays above the keyboard while the memo
    // is being edited.
    ScreenScaffold(
        topBar = { StockTapTopBar(title, onBack = onBack) },
        bottomBar = {
            BottomActionBar(modifier = Modifier.imePadding()) {
                Column {
                    if (ambiguous) {
                        // The retry button has no loading state, unlike the confirm button below.
                        StockTapButton(text = "Tap again", onClick = ReviewRetryReference(model))
                    } else {
                        // The label follows the same order as the title, request first and then
                        // link, and the spinner shows while state.isBusy is true.
                        StockTapButton(
                            text = when {
                                state.isRequest -> "Create request"
                                state.method == TransferMethod.LINK -> "Create StockLink"
                                else -> "Confirm and send"
                            },
                            onClick = ReviewConfirmReference(model),
                            isLoading = state.isBusy
                        )
                    }
                    // The label is lowercased to fit the sentence, so a methodLabel of
                    // "Fingerprint" reads "You'll confirm with fingerprint."
                    if (biometric && !ambiguous) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "You'll confirm with ${graph.biometrics.methodLabel.lowercase()}.",
                            style = STType.caption, color = colors.inkTertiary,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    ) { modifier ->
        Column(
            modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(8.dp))
            StockLogoView(asset, size = 56.dp)
            Spacer(Modifier.height(12.dp))
            // The large figure is the USD value, which falls back to zero when the model has none
            // yet.
            Text(MoneyFormatter.usd(usd), style = STType.displayAmount, color = colors.ink)
            Text(
                "${MoneyFormatter.shares(shares)} ${asset.ticker} · ${asset.name}",
                style = STType.subheadline, color = colors.inkSecondary, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))

            // Only the first matching branch shows: request text beats link text, the recipient
            // card appears only for other methods with a recipient, and otherwise nothing is drawn
            // here.
            when {
                state.isRequest -> Text(
                    "Anyone who opens your request can pay it from their own holdings.",
                    style = STType.footnote, color = colors.inkSecondary, textAlign = TextAlign.Center
                )
                state.method == TransferMethod.LINK -> Text(
                    "Shares move into StockLink escrow now. The first person to open the link claims them; you can cancel before that.",
                    style = STType.footnote, color = colors.inkSecondary, textAlign = TextAlign.Center
                )
                state.recipient != null -> RecipientCard(state.recipient)
            }

            Spacer(Modifier.height(16.dp))
            StCard(padding = 0) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    // As on the amount step, a non-positive price shows a dash instead of a dollar
                    // figure.
                    InfoRow("Price per share", if (state.price > BigDecimal.ZERO) MoneyFormatter.usd(state.price) else "—")
                    HairlineDivider()
                    // Requests always show "Request", whatever state.method holds.
                    InfoRow("Method", if (state.isRequest) "Request" else state.method.longTitle)
                    HairlineDivider()
                    InfoRow("Fee", "Free")
                    // The price lock counts down; warn once fewer than 20 seconds remain.
                    if (state.intent != null && state.secondsLeft != null) {
                        HairlineDivider()
                        // The lock row needs both an intent and a countdown; 19 seconds shows in
                        // the warning color, while 20 shows in the default color because
                        // valueColor is null.
                        InfoRow(
                            "Price locked for", "${state.secondsLeft}s",
                            valueColor = if (state.secondsLeft < 20) colors.warning else null
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // The memo round-trips through ReviewMemoReference(model) and state.memo, and the Done
            // action simply closes the keyboard since no keyboard actions are set.
            OutlinedTextField(
                value = state.memo, onValueChange = ReviewMemoReference(model),
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                textStyle = STType.subheadline.copy(color = colors.ink),
                placeholder = {
                    Text(
                        if (state.isRequest) "What's it for? (optional)" else "Add a note (optional)",
                        style = STType.subheadline, color = colors.inkTertiary
                    )
                },
                shape = STShapes.control,
                colors = fieldColors(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done)
            )
            if (state.error != null) {
                Spacer(Modifier.height(12.dp))
                // Only this banner gets state.errorRecovery, so review errors can offer a recovery
                // action that the other steps' banners do not.
                ErrorBanner(state.error, recovery = state.errorRecovery)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Card showing the avatar, name and handle of the recipient.
@Composable
private fun RecipientCard(user: UserPreview) {
    // Shows the recipient's avatar at 44 dp, a "To" caption, the display name and the handle in
    // the accent color.
    val colors = StockTapTheme.colors
    StCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StockTapAvatar(user = user, size = 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("To", color = colors.inkTertiary, style = STType.caption)
                Text(user.displayName, color = colors.ink, style = STType.subheadlineSemibold)
                Text(user.handle, color = colors.accent, style = STType.footnote)
            }
        }
    }
}

@Composable
private fun SuccessStep(
    state: SendUiState,
    model: SendViewModel,
    viewerId: String,
    onClose: () -> Unit,
) {
    // transfer may be null; then the screen shows only the check mark and "Sent", with no summary
    // or receipt.
    val colors = StockTapTheme.colors
    val transfer = state.transfer
    // System back behaves like "Done".
    BackHandler { onClose() }
    ScreenScaffold(
        bottomBar = {
            BottomActionBar {
                Column {
                    // Primary: Done. Secondary: Send again.
                    StockTapButton("Done", onClose)
                    Spacer(Modifier.height(10.dp))
                    // "Send again" goes to the model through SuccessSendAgainReference(model),
                    // while both "Done" and system back leave the flow through onClose.
                    StockTapButton("Send again", SuccessSendAgainReference(model), style = ButtonStyle.SECONDARY)
                }
            }
        },
    ) { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            SuccessCheck(size = 88.dp)
            Spacer(Modifier.height(20.dp))
            // The headline is fixed text; only the sentence and receipt below depend on the
            // transfer.
            Text("Sent", color = colors.ink, style = STType.largeTitle)
            if (transfer != null) {
                Spacer(Modifier.height(6.dp))
                // The sentence is built by plain concatenation of the formatted USD value, the
                // ticker and the recipient's handle.
                Text(
                    MoneyFormatter.usd(transfer.usdValue) + " of " + transfer.asset.ticker +
                        " is on its way to " + transfer.recipient.handle + ".",
                    color = colors.inkSecondary,
                    style = STType.subheadline,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                // The receipt gets both the transfer and the current user's id.
                TransferReceiptView(transfer, viewerId)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// region Link ready

@Composable
private fun LinkReadyStep(
    link: StockLink?,
    onClose: () -> Unit,
) {
    // The context is needed to start the share sheet, and the clipboard is needed for the copy
    // action.
    val colors = StockTapTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // System back leaves the flow the same way as the top bar's close action.
    BackHandler { onClose() }
    // The top bar has a close action instead of a back arrow, since the link already exists and
    // there is no earlier step to return to.
    ScreenScaffold(
        topBar = {
            StockTapTopBar(
                title = "StockLink ready",
                onClose = onClose,
            )
        },
        bottomBar = {
            if (link != null) {
                // Both actions are built only when a link exists; with a null link the screen
                // shows just the top bar and an empty body.
                BottomActionBar {
                    Column {
                        // Sharing sends link.shareText, while copying puts only link.url on the
                        // clipboard.
                        StockTapButton(
                            text = "Share link",
                            leadingIcon = Icons.Rounded.IosShare,
                            onClick = { shareText(context, link.shareText) },
                        )
                        Spacer(Modifier.height(10.dp))
                        StockTapButton(
                            text = "Copy link",
                            style = ButtonStyle.SECONDARY,
                            leadingIcon = Icons.Rounded.ContentCopy,
                            onClick = {
                                clipboard.setText(AnnotatedString(link.url))
                            },
                        )
                    }
                }
            }
        },
    ) { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Every body element depends on the link, so a null link leaves the scroll column
            // empty.
            link?.let {
                Spacer(Modifier.height(16.dp))
                SuccessCheck(size = 64.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "${MoneyFormatter.usd(it.usdValueAtCreation)} of ${it.asset.ticker}",
                    style = STType.title,
                    color = colors.ink,
                )
                Text(
                    text = "${MoneyFormatter.shares(it.shares)} shares held in escrow until claimed",
                    style = STType.footnote,
                    color = colors.inkSecondary,
                )
                Spacer(Modifier.height(20.dp))
                // The QR code encodes the same URL that is printed below it and copied by the
                // secondary button.
                QrCodeView(text = it.url, size = 220.dp)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = it.url,
                    style = STType.mono,
                    color = colors.inkSecondary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                // The expiry date is formatted with DateFormatting.full and followed by a hint
                // that the shares can be recovered by cancelling.
                Text(
                    text = "Expires ${DateFormatting.full(it.expiresAt)}. " +
                        "Cancel any time from Activity to get the shares back.",
                    style = STType.caption,
                    color = colors.inkTertiary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// endregion

/**
 * Same layout as LinkReadyStep, but for a payment request. The headline uses amountText, and the
 * same null rules apply.
 */
@Composable
private fun RequestReadyStep(request: StockRequest?, onClose: () -> Unit) {
    // The context and clipboard serve the same purposes as in LinkReadyStep.
    val colors = StockTapTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // System back closes the flow here instead of returning to the review step.
    BackHandler { onClose() }
    ScreenScaffold(
        topBar = { StockTapTopBar(title = "Request ready", onClose = onClose) },
        bottomBar = {
            request?.let {
                BottomActionBar {
                    Column {
                        // The shared text carries the requested amount, so the recipient sees
                        // what is asked before opening the URL.
                        StockTapButton("Share request", onClick = { shareText(context, it.shareText) }, leadingIcon = Icons.Rounded.IosShare)
                        Spacer(Modifier.height(10.dp))
                        // Copying puts only the request URL on the clipboard, without the share
                        // text.
                        StockTapButton("Copy link", onClick = { clipboard.setText(AnnotatedString(it.url)) }, style = ButtonStyle.SECONDARY, leadingIcon = Icons.Rounded.ContentCopy)
                    }
                }
            }
        },
    ) { modifier ->
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With a null request the body stays empty, just as the bottom bar does.
            request?.let {
                Spacer(Modifier.height(16.dp))
                StockLogoView(it.asset, size = 56.dp)
                Spacer(Modifier.height(12.dp))
                // amountText is shown as the request already provides it; no formatting happens
                // here.
                Text("Requesting ${it.amountText}", color = colors.ink, textAlign = TextAlign.Center, style = STType.title)
                Text("of ${it.asset.name}", color = colors.inkSecondary, style = STType.footnote)
                Spacer(Modifier.height(20.dp))
                // The QR code and the printed line below both use it.url, which is also the copied
                // value.
                QrCodeView(text = it.url, size = 220.dp)
                Spacer(Modifier.height(12.dp))
                Text(it.url, color = colors.inkSecondary, textAlign = TextAlign.Center, style = STType.mono)
                Spacer(Modifier.height(8.dp))
                // The expiry uses the same DateFormatting.full format as StockLink expiry.
                Text("Whoever opens this can pay it from their holdings. It expires ${DateFormatting.full(it.expiresAt)}.",
                    color = colors.inkTertiary, textAlign = TextAlign.Center, style = STType.caption)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

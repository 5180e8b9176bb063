package com.ixverix.stocktapandroid.ui.send

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.ui.components.EmptyStateView
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.HairlineDivider
import com.ixverix.stocktapandroid.ui.components.LoadingStateView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.UserRow
import com.ixverix.stocktapandroid.ui.onboarding.fieldColors
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

@Composable
internal fun SendFlowScreen(
    seed: SentDraft?,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onNavigate: (AppRoute) -> Unit,
    viewModel: SendViewModel = hiltViewModel(
        creationCallback = { factory: SendViewModel.Factory -> factory.create(seed) },
    ),
) {
    val state by viewModel.state.collectAsState()
    val recents by viewModel.recentRecipients.collectAsState()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Latch against proceeding twice; cleared when a send fails or completes,
    // and on acknowledge.
    var proceedHandled by remember { mutableStateOf(false) }
    fun acknowledge() {
        proceedHandled = false
        viewModel.acknowledge()
    }
    fun proceedOnce() {
        // Rapid double taps, or a tap plus the keyboard action, can call this twice before the
        // step changes; the latch lets only the first reach the view model.
        if (proceedHandled) return
        proceedHandled = true
        // The keyboard is dropped before the step changes so it does not stay over the next screen
        // during the crossfade.
        keyboard?.hide()
        focus.clearFocus(force = true)
        viewModel.proceedFromAmount()
    }

    LaunchedEffect(state.error, state.sentReceipt) {
        // Both a failure and a finished send must reopen the latch, or a retry from the amount
        // step after an error would be silently ignored. Keying on error and receipt reruns this
        // only when one of them changes.
        if (state.error != null || state.sentReceipt != null) proceedHandled = false
    }

    // The receipt step has no back; leaving it goes only through onDone, so a sent transfer cannot
    // be walked back into the confirm or amount steps.
    BackHandler(enabled = state.step != SendStep.RECEIPT) {
        keyboard?.hide()
        focus.clearFocus(force = true)
        // Back from confirm uses its own path; from the amount and recipient steps it goes to
        // backToAmount, so the screen-level onBack is reached only through the amount step's top
        // bar.
        if (state.step == SendStep.CONFIRM) viewModel.confirmBack()
        else viewModel.backToAmount()
    }

    Crossfade(state.step, label = "sendStep") { step ->
        when (step) {
            SendStep.AMOUNT -> {
                val canContinue = state.amountProceedEnabled
                AmountStep(
                    state = state,
                    model = viewModel,
                    canContinue = canContinue,
                    onBack = onBack,
                    onProceed = { proceedOnce() },
                    onSwap = {
                        keyboard?.hide()
                        focus.clearFocus(force = true)
                        viewModel.swapCurrencies()
                    },
                )
            }
            SendStep.RECIPIENT -> RecipientStep(
                state = state,
                model = viewModel,
                recents = recents,
                onBack = viewModel::backToAmount,
            )
            SendStep.CONFIRM -> ConfirmStep(
                state = state,
                model = viewModel,
                onBack = viewModel::confirmBack,
                onConfirm = { acknowledge(); viewModel.sendTransfer() },
                onNavigate = onNavigate,
            )
            // If the step is RECEIPT while the receipt is still null, nothing is drawn rather than
            // failing.
            SendStep.RECEIPT -> state.sentReceipt?.let { receipt ->
                SentReceiptScreen(receipt = receipt, onDone = { acknowledge(); onDone() })
            }
        }
    }
}

@Composable
private fun RecipientStep(
    state: SendUiState,
    model: SendViewModel,
    recents: List<UserPreview>,
    onBack: () -> Unit,
) {
    val c = StockTapTheme.colors
    ScreenScaffold(
        top = {
            StockTapTopBar(title = "Send to", onBack = onBack)
        },
        body = { modifier ->
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = model::updateQuery,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    prefix = {
                        Text("@", style = STType.body, color = c.accent)
                    },
                    placeholder = {
                        Text("username", style = STType.body, color = c.inkTertiary)
                    },
                    singleLine = true,
                    textStyle = STType.body.copy(color = c.ink),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Search,
                    ),
                    shape = STShapes.control,
                    colors = fieldColors(),
                )

                // Errors show on this step too, between the field and the list, so a failed lookup
                // or choice is visible without leaving the step.
                if (state.error != null) {
                    Spacer(Modifier.height(12.dp))
                    ErrorBanner(state.error, modifier = Modifier.padding(horizontal = 16.dp))
                }
                Spacer(Modifier.height(16.dp))

                // Below two characters the list shows recent recipients instead of search results.
                val showingRecents = state.searchQuery.length < 2
                val rows = if (showingRecents) recents else state.searchResults

                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // An empty list shows a spinner while searching, a prompt when the query is
                    // too short, and "No one found" only after a search of two or more characters
                    // returns nothing.
                    if (rows.isEmpty()) {
                        item {
                            when {
                                state.isSearching -> LoadingStateView(label = "Searching…")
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
                                color = c.inkTertiary,
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                            )
                        }
                        item {
                            StCard(modifier = Modifier.padding(horizontal = 16.dp)) {
                                // All rows sit in one card inside a single lazy item, so the whole
                                // list is composed at once rather than lazily.
                                rows.forEachIndexed { index, recipient ->
                                    UserRow(
                                        user = recipient,
                                        onClick = remember(model, recipient) {
                                            { model.chooseRecipient(recipient) }
                                        },
                                    )
                                    // A divider goes between rows only, never after the last; for
                                    // three rows that makes two dividers.
                                    if (index < rows.lastIndex) {
                                        // The 68dp start inset begins the divider after the row's
                                        // leading content.
                                        HairlineDivider(Modifier.padding(start = 68.dp))
                                    }
                                }
                            }
                            Spacer(Modifier.height(24.dp))
                        }
                    }
                }
            }
        },
    )
}

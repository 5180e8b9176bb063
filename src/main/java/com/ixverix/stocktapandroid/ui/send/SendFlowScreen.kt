package com.ixverix.stocktapandroid.ui.send

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph

// Entry composable of the send flow: wires the view model, back handling and the animated step switcher.
@Composable
fun SendFlowScreen(prefill: SendPrefill, onClose: () -> Unit) {
    val graph = rememberAppGraph()
    // The factory is rebuilt only when the graph changes; prefill is captured at that point.
    val factory = remember(graph) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SendViewModel(graph, prefill) as T
        }
    }
    // With a fixed key, a model already stored under "send" is returned as is and the factory is
    // skipped, so a changed prefill does not reach an existing model.
    val model: SendViewModel = viewModel(key = "send", factory = factory)
    val state by model.state.collectAsStateWithLifecycle()
    val appSnapshot by rememberAppGraph().appState.state.collectAsStateWithLifecycle()

    // Steps back inside the flow; closes the screen once there is no earlier step.
    val goBack = remember(onClose, model) { { if (!model.back()) onClose() } }

    // Always enabled, so system back goes through the flow's own steps before closing the screen.
    BackHandler { goBack() }

    // Direction comes from the declaration order of SendStep, so reordering its entries changes
    // which way each step slides.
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
            // The holdings list is mapped to assets on every recomposition of this step.
            SendStep.STOCK -> ChooseStockStep(state, model, appSnapshot.holdings.map { it.asset }, goBack)
            SendStep.AMOUNT -> AmountStep(state, model, goBack)
            SendStep.METHOD -> MethodStep(state, model, goBack)
            SendStep.RECIPIENT -> RecipientStep(state, model, appSnapshot.recentCounterparties, goBack)
            SendStep.SCAN -> ScanRecipientStep(state, model, goBack)
            SendStep.TAP -> TapStep(state, model, goBack)
            SendStep.REVIEW -> ReviewStep(state, model, goBack)
            // Without a signed-in user an empty id is passed.
            SendStep.SUCCESS -> SuccessStep(state, model, appSnapshot.currentUser?.id ?: "", onClose)
            SendStep.LINK_READY -> LinkReadyStep(state.link, onClose)
            SendStep.REQUEST_READY -> RequestReadyStep(state.request, onClose)
        }
    }
}

package com.ixverix.stocktapandroid.ui.send

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.LoadingStateView
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StockTapChip
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.onboarding.fieldColors
import com.ixverix.stocktapandroid.ui.scan.QrScannerView
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme
import androidx.compose.foundation.layout.imePadding

// Finds the recipient either by scanning their QR code or from a pasted link.
@Composable
private fun ScanRecipientStep(
    state: SendUiState,
    model: SendViewModel,
    onBack: () -> Unit,
) {
    val colors = StockTapTheme.colors
    // The pasted text is held only in local remembered state, so it is lost if this step leaves
    // composition. It is never cleared after a lookup.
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
            // and error handling live in one place. The third argument is passed positionally as
            // state.isBusy, which lets the scanner know while a lookup is already running.
            QrScannerView(
                onScanned = { value -> model.handleScan(value) },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                state.isBusy,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Ask them to open StockTap → their handle → receive code.",
                style = STType.footnote,
                color = colors.inkSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // The spacer sits inside the branch, so when nothing is loading, no gap is left under
            // the hint.
            if (state.isBusy) {
                Spacer(Modifier.height(12.dp))
                LoadingStateView(title = "Looking up…")
            }
            // The error banner stays up for as long as state.error is set. Starting a new lookup
            // does not hide it from here.
            state.error?.let { err ->
                Spacer(Modifier.height(12.dp))
                ErrorBanner(message = err)
            }
            Spacer(Modifier.height(20.dp))
            Text("OR PASTE A LINK", style = STType.caption, color = colors.inkTertiary)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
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
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // "Use" sends the text exactly as typed, with no trimming or empty check here, so
                // an empty or malformed link has to be turned away inside handleScan. The Go
                // action on the keyboard is not wired to anything, so only this chip starts the
                // lookup.
                StockTapChip("Use", true, onClick = { model.handleScan(pasted) })
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

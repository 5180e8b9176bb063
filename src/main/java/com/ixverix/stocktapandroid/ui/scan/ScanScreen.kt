/*
 * Turns a scanned or pasted payload into a deep link and hands it to the caller. The camera view
 * and the Open chip both feed the same local handle function. That function parses the payload,
 * shows an error for unrecognized payloads or auth callbacks, and otherwise marks the screen
 * handled, gives light haptic feedback and calls onLink. The handled flag is shared state: once it
 * is true, handle ignores every later payload and the scanner view is told to pause. The error
 * text, the pasted input and the flag are held with remember, so they start fresh each time the
 * screen enters composition.
 */
package com.ixverix.stocktapandroid.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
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

import com.ixverix.stocktapandroid.core.deeplinks.DeepLink
import com.ixverix.stocktapandroid.core.deeplinks.DeepLinkRouter
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.StockTapChip
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.onboarding.fieldColors
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/**
 * Universal QR scanner: a live scanner view ([QrScannerView]), a paste field,
 * and deep-link dispatch (`DeepLinkRouter.parse` → `onLink`). Codes that are
 * not StockTap links (or are auth callbacks) surface an inline error; the first
 * accepted code hands back the link and pauses further scanning.
 */
@Composable
fun ScanScreen(onBack: () -> Unit, onLink: (DeepLink) -> Unit) {
    val colors = StockTapTheme.colors
    val graph = rememberAppGraph()
    var error by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    var handled by remember { mutableStateOf(false) }
    // This check comes first because the paused flag only reaches the scanner after recomposition,
    // so a callback that fires in between still calls handle and must return here.
    fun handle(payload: String) {
        if (handled) return
        val link = DeepLinkRouter.parse(payload)
        // A null parse and an AuthCallback are both rejected. The handled flag stays false, so the
        // user can scan or paste another code after the error.
        if (link == null || link is DeepLink.AuthCallback) {
            error = "That's not a StockTap code."
            return
        }
        // The flag is set before onLink runs, so any handle call made during or after navigation
        // returns early.
        handled = true
        graph.haptics.impactLight()
        onLink(link)
    }
    // The scaffold's content modifier is extended with vertical scroll and imePadding, so the
    // paste field can be scrolled above the on-screen keyboard.
    ScreenScaffold(topBar = { StockTapTopBar(title = "Scan", onBack = onBack) }) { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each scanned payload goes through handle. The paused value follows handled, so
            // accepting a link also stops the camera from reporting codes.
            QrScannerView(
                onQrScanned = { handle(it) },
                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                paused = handled,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Point at a friend's receive code, a tap session, a StockLink or a request.",
                style = STType.footnote,
                color = colors.inkSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                // The elvis fallback is needed because error is a delegated property, and Kotlin
                // does not smart-cast delegated properties after the null check above.
                ErrorBanner(error ?: "")
            }
            Spacer(Modifier.height(20.dp))
            // Paste a code / link
            Text("OR PASTE A LINK", style = STType.caption, color = colors.inkTertiary)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    singleLine = true,
                    shape = STShapes.control,
                    colors = fieldColors(),
                    textStyle = STType.subheadline.copy(color = colors.ink),
                    placeholder = {
                        Text(
                            "https://links.example/…",
                            style = STType.subheadline,
                            color = colors.inkTertiary,
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                    ),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Open passes the raw field text to handle with no trimming or emptiness check.
                // Whether blank or padded text is rejected depends entirely on
                // DeepLinkRouter.parse.
                StockTapChip(
                    label = "Open",
                    selected = true,
                    onClick = { handle(input) },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

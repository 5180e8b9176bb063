/*
 * Hosts the Compose UI and connects the activity to the shared AppGraph. It registers itself as
 * the current activity and gives the token store a way to open the browser. It turns VIEW and NFC
 * intents into deep links: auth callbacks go to the token store, and other links are queued for
 * the UI. On resume it cancels a sign-in that is still pending when no callback arrived recently.
 */
package com.ixverix.stocktapandroid

import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixverix.stocktapandroid.core.deeplinks.DeepLink
import com.ixverix.stocktapandroid.core.deeplinks.DeepLinkRouter
import com.ixverix.stocktapandroid.core.util.AppearanceMode
import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.ui.theme.AppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Assigned at the start of onCreate, before any lifecycle method or intent handler reads it.
     */
    private lateinit var graph: AppGraph

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        graph = StockTapApplication.graph(this)

        graph.currentActivity = this
        // The token store has no view of its own, so it opens sign-in pages through this
        // activity's openInBrowser.
        graph.tokens.browserLauncher = { url -> openInBrowser(url) }
        // The launching intent is handled here, and later intents are handled in onNewIntent.
        handleIntent(getIntent())

        setContent {
            val appState by graph.appState.state.collectAsStateWithLifecycle()
            // Recomposes whenever appState emits, and SYSTEM follows the device's dark setting.
            val darkTheme = when (appState.preferences.appearance) {
                AppearanceMode.SYSTEM -> isSystemInDarkTheme()
                AppearanceMode.LIGHT -> false
                AppearanceMode.DARK -> true
            }
            AppTheme(darkTheme) {
                App()
            }
        }
    }

    /**
     * Zero means no callback has arrived yet, so the first check in onResume treats any pending
     * sign-in as stale.
     */
    private var lastCallbackAt: Long = 0

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this newer one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        graph.currentActivity = this
        // If a sign-in is still pending shortly after returning and no callback
        // has arrived recently, cancel the pending sign-in.
        if (graph.tokens.isSigningIn) {
            lifecycleScope.launch {
                delay(1500)
                // A callback delivered through onNewIntent sets lastCallbackAt just before
                // onResume runs, so at this check about 1500 ms have passed, which is under 3000,
                // and the sign-in is kept.
                if (graph.tokens.isSigningIn && System.currentTimeMillis() - lastCallbackAt > 3000) {
                    graph.tokens.cancelPendingSignIn()
                }
            }
        }
    }

    override fun onDestroy() {
        // Clears the reference only if no newer activity instance has already replaced it.
        if (graph.currentActivity === this) graph.currentActivity = null
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val link = when (intent.action) {
            // Tries URIs inside the NFC payload first, then falls back to the intent's data URI.
            NfcAdapter.ACTION_NDEF_DISCOVERED -> ndefLink(intent) ?: intent.data?.let { DeepLinkRouter.parse(it) }
            Intent.ACTION_VIEW -> intent.data?.let { DeepLinkRouter.parse(it) }
            else -> null
        }
        if (link != null) {
            // Auth callbacks go straight to the token store; other links are queued for the UI.
            if (link is DeepLink.AuthCallback) {
                lastCallbackAt = System.currentTimeMillis()
                graph.tokens.handleCallback(link.code)
            } else {
                graph.pendingDeepLink.value = link
            }
        }
        // Mark the intent as handled
        intent.action = Intent.ACTION_MAIN
        // onCreate handles getIntent(), so rewriting the stored intent keeps a recreated activity
        // from processing the same link twice.
        intent.data = null
    }

    @Suppress("DEPRECATION")
    private fun ndefLink(intent: Intent): DeepLink? {
        // API 33 and above use the typed getter, while older versions filter the untyped array,
        // and a missing extra returns null.
        val messages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
        } else {
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)?.filterIsInstance<NdefMessage>()?.toTypedArray()
        } ?: return null
        // Records without a URI are skipped, and the first record that parses, scanning messages
        // in order, is returned.
        for (message in messages) {
            for (record in message.records) {
                val uri = record.toUri() ?: continue
                DeepLinkRouter.parse(uri)?.let { return it }
            }
        }
        return null
    }

    private fun openInBrowser(url: String) {
        try {
            // Tries a Custom Tab first, then a plain VIEW intent, and if both throw it cancels the
            // pending sign-in instead of leaving it waiting.
            val intent = CustomTabsIntent.Builder().setShowTitle(true).build()
            intent.launchUrl(this, Uri.parse(url))
        } catch (e: Exception) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (fallbackException: Exception) {
                graph.tokens.cancelPendingSignIn()
            }
        }
    }
}

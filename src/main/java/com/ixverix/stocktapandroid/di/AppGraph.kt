/*
 * Builds every service once for the Application, in dependency order, so the token manager, API,
 * wallet and other services each share a single instance. The API client receives a lambda that
 * asks the token manager for a valid access token, and the biometric and NFC services receive
 * lambdas that read currentActivity. Because of this, the hosting activity has to set
 * currentActivity before those services can reach it. The init block links session changes in
 * AppState to the URL written to the tag.
 */
package com.ixverix.stocktapandroid.di

import android.app.Application

import androidx.fragment.app.FragmentActivity

import com.ixverix.stocktapandroid.AppConfig
import com.ixverix.stocktapandroid.core.auth.AuthService
import com.ixverix.stocktapandroid.core.auth.RorkTokenManager
import com.ixverix.stocktapandroid.core.deeplinks.DeepLink
import com.ixverix.stocktapandroid.core.network.ApiClient
import com.ixverix.stocktapandroid.core.network.StockTapApi
import com.ixverix.stocktapandroid.core.nfc.NfcService
import com.ixverix.stocktapandroid.core.nfc.StockTapTagService
import com.ixverix.stocktapandroid.core.security.BiometricAuthService
import com.ixverix.stocktapandroid.core.security.DeviceKeyService
import com.ixverix.stocktapandroid.core.security.SecureStore
import com.ixverix.stocktapandroid.core.security.TransferAuthorizer
import com.ixverix.stocktapandroid.core.transfers.TransferService
import com.ixverix.stocktapandroid.core.util.HapticService
import com.ixverix.stocktapandroid.core.util.PreferencesStore
import com.ixverix.stocktapandroid.core.wallet.WalletService
import com.ixverix.stocktapandroid.state.AppState

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Composition root. Everything is constructed explicitly and injected.
 */
class AppGraph(private val application: Application) {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Main.immediate runs work at once when the caller is already on the main thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Services
    val secureStore = SecureStore(application)
    val preferencesStore = PreferencesStore(application)
    val deviceKeys = DeviceKeyService()
    val tokens = RorkTokenManager(secureStore)
    /**
     * The client calls this lambda whenever it needs a token, not once at construction, so it
     * always asks the token manager for the current token.
     */
    val apiClient = ApiClient(AppConfig.functionsUrl) { tokens.validAccessToken() }
    val api = StockTapApi(apiClient)
    val auth = AuthService(tokens, api, secureStore)
    val transfers = TransferService(api)
    val wallet = WalletService(deviceKeys, api)
    /**
     * The activity is looked up at the moment of use, since the activity can be recreated.
     */
    val biometrics = BiometricAuthService { currentActivity }
    val authorizer = TransferAuthorizer(biometrics, wallet)
    /**
     * The NFC service uses the same late lookup of the activity as biometrics.
     */
    val nfc = NfcService(application) { currentActivity }
    val haptics = HapticService(application)

    // State
    val appState = AppState(auth, transfers, wallet, preferencesStore)

    /**
     * Holds at most one deep link waiting to be handled, and null means none is pending.
     */
    val pendingDeepLink = MutableStateFlow<DeepLink?>(null)

    /**
     * A weak reference stops this graph, which lives as long as the Application, from keeping a
     * destroyed activity alive. After the activity is collected or cleared, the getter returns
     * null.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null
    var currentActivity: FragmentActivity?
        get() = activityRef?.get()
        set(value) { activityRef = value?.let { WeakReference(it) } }

    /**
     * This block comes after the property initializers, so appState and the other services already
     * exist when the callback is set. A null session or one without a username passes a null url.
     */
    init {
        // Point the tag at the profile URL of a session with a username, or clear it.
        appState.onSessionChanged = { session ->
            val url = session?.takeIf { it.hasUsername }?.preview?.profileUrl
            StockTapTagService.setTagUrl(application, url)
        }
    }
}

/*
 * Keeps the app's session, preferences, portfolio and wallet in one immutable AppSnapshot,
 * published through a StateFlow, and moves it between phases. bootstrap restores a stored session
 * and then either enters READY after a first refresh or falls back to ONBOARDING. A session whose
 * user lacks a username waits as pendingSession until completeOnboarding. refresh reloads data
 * under a mutex and signs out on an Unauthorized response. signOut clears every user-specific
 * field and reports null to onSessionChanged.
 */
package com.ixverix.stocktapandroid.state

import com.ixverix.stocktapandroid.core.auth.AuthException
import com.ixverix.stocktapandroid.core.auth.AuthService
import com.ixverix.stocktapandroid.core.network.ApiException
import com.ixverix.stocktapandroid.core.transfers.TransferService
import com.ixverix.stocktapandroid.core.util.AppPreferences
import com.ixverix.stocktapandroid.core.util.PreferencesStore
import com.ixverix.stocktapandroid.core.wallet.WalletService
import com.ixverix.stocktapandroid.model.UserProfile
import com.ixverix.stocktapandroid.model.UserSession
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The brain of the app. Owns authentication, biometric preference, the merged
 * portfolio and the wallet.
 */
class AppState(
    private val auth: AuthService,
    private val transfers: TransferService,
    private val wallet: WalletService,
    private val preferencesStore: PreferencesStore,
) {
    /** Notified with the signed-in user, or with null after sign-out. */
    var onSessionChanged: ((UserProfile?) -> Unit)? = null

    /**
     * Preferences are read from the store once, here. Later changes go through updatePreferences,
     * which keeps the store and the snapshot in step.
     */
    private val _state = MutableStateFlow(AppSnapshot(preferences = preferencesStore.load()))
    val state: StateFlow<AppSnapshot> = _state.asStateFlow()

    /**
     * A plain read with no lock, so a value read here can be replaced by the time it is used.
     */
    val snapshot: AppSnapshot get() = _state.value

    /**
     * Serialises refresh calls. A second caller waits for the first to finish and then reloads
     * again.
     */
    private val refreshMutex = Mutex()

    suspend fun bootstrap() {
        // Only the first call does anything, because every path below moves the phase away from
        // LOADING.
        if (snapshot.phase != AppPhase.LOADING) return
        val session = auth.restoreSession()
        if (session != null) {
            if (session.user.hasUsername) {
                _state.update { it.copy(session = session) }
                onSessionChanged?.invoke(session.user)
                // The phase turns READY only after the first refresh finishes, whether it
                // succeeded or not, unless that refresh signed the user out.
                refresh()
                _state.update { if (it.session == null) it else it.copy(phase = AppPhase.READY) }
                return
            }
            // A restored session whose user has no username is stored as pendingSession rather
            // than session, and the phase still becomes ONBOARDING.
            _state.update { it.copy(pendingSession = session) }
        }
        _state.update { it.copy(phase = AppPhase.ONBOARDING) }
    }

    suspend fun completeOnboarding(session: UserSession, biometricsEnabled: Boolean) {
        _state.update { it.copy(session = session, pendingSession = null) }
        updatePreferences { it.copy(biometricConfirmationEnabled = biometricsEnabled, hasCompletedOnboarding = true) }
        onSessionChanged?.invoke(session.user)
        refresh()
        // Same guard as in bootstrap, so a refresh that signed the user out leaves the phase at
        // ONBOARDING.
        _state.update { if (it.session == null) it else it.copy(phase = AppPhase.READY) }
    }

    suspend fun refresh() {
        // Returns before taking the lock when no user is signed in.
        if (snapshot.currentUser == null) return
        refreshMutex.withLock {
            _state.update { it.copy(isRefreshing = true) }
            try {
                val holdings = transfers.portfolio()
                // Quotes and links fall back to the last known values when they fail to load.
                val quotes = try {
                    transfers.quotes(holdings.map { it.asset.ticker })
                } catch (e: Exception) {
                    snapshot.quotes
                }
                val recentTransfers = transfers.transfers()
                val links = try {
                    transfers.stockLinks()
                } catch (e: Exception) {
                    snapshot.links
                }
                // Holdings with no quote count as zero and sink to the end. For example, values
                // 300, none and 120 sort as 300, 120, none. Equal values keep their order, because
                // the sort is stable.
                val sorted = holdings.sortedByDescending { h ->
                    quotes[h.asset.ticker]?.let { h.marketValue(it.price) } ?: BigDecimal.ZERO
                }
                _state.update {
                    it.copy(
                        holdings = sorted,
                        quotes = quotes,
                        transfers = recentTransfers,
                        links = links,
                        loadError = null,
                    )
                }
                // Profile and wallet failures are ignored; the previous values stay.
                try {
                    val session = auth.refreshProfile()
                    _state.update { it.copy(session = session) }
                } catch (e: Exception) {
                }
                // The wallet is fetched only while none is held. reloadWallet is the way to force
                // a fresh one.
                if (snapshot.wallet == null) {
                    try {
                        val w = wallet.currentWallet()
                        _state.update { it.copy(wallet = w) }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: ApiException.Unauthorized) {
                // signOut runs while the lock is held. The finally block below then sees a null
                // session and sets hasLoadedOnce to false.
                signOut()
            } catch (e: Exception) {
                _state.update { it.copy(loadError = e.message ?: "Couldn't load your portfolio.") }
            } finally {
                // This runs on failure too, so the spinner always stops and loaded stays true even
                // when an error is shown; a refresh that signed the user out leaves it false.
                _state.update { it.copy(isRefreshing = false, hasLoadedOnce = it.session != null) }
            }
        }
    }

    suspend fun reloadWallet() {
        // The service is invalidated before it is asked again, so the next currentWallet call does
        // not just return the old wallet.
        wallet.invalidate()
        // A failed reload keeps the current wallet.
        try {
            val w = wallet.currentWallet()
            _state.update { it.copy(wallet = w) }
        } catch (e: Exception) {
        }
    }

    /**
     * Errors propagate to the caller. The session and the listener are touched only after the
     * backend call succeeds.
     */
    @Throws(AuthException.Backend::class, AuthException.NoSession::class, ApiException.Decoding::class)
    suspend fun updateDisplayName(name: String) {
        val session = auth.updateDisplayName(name)
        _state.update { it.copy(session = session) }
        onSessionChanged?.invoke(session.user)
    }

    fun updatePreferences(transform: (AppPreferences) -> AppPreferences) {
        // The result is saved to the store before it is published, so observers never see
        // preferences that were not persisted.
        val updated = transform(snapshot.preferences)
        preferencesStore.save(updated)
        _state.update { it.copy(preferences = updated) }
    }

    /**
     * Not suspending, so refresh can call it from inside its mutex.
     */
    fun signOut() {
        auth.signOut()
        wallet.invalidate()
        _state.update {
            it.copy(
                phase = AppPhase.ONBOARDING,
                session = null,
                pendingSession = null,
                holdings = emptyList(),
                quotes = emptyMap(),
                transfers = emptyList(),
                links = emptyList(),
                wallet = null,
                loadError = null,
                hasLoadedOnce = false,
            )
        }
        // The listener runs after the snapshot is cleared, so anything it reads already shows the
        // signed-out state.
        onSessionChanged?.invoke(null)
    }
}

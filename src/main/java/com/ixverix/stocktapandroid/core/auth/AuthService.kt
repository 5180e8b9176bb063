/*
 * Keeps a user's signed-in state by combining a token manager, the StockTap API's profile calls
 * and a JSON copy of the last profile kept in SecureStore. Every successful profile response is
 * cached before a UserSession is built, so restoreSession can fall back to that copy when no fresh
 * token is available or a non-auth error occurs. Both sign-out paths clear tokens and cache
 * together.
 */
package com.ixverix.stocktapandroid.core.auth

import com.ixverix.stocktapandroid.core.network.ApiException
import com.ixverix.stocktapandroid.core.network.StockTapApi
import com.ixverix.stocktapandroid.core.security.SecureStore
import com.ixverix.stocktapandroid.core.util.DateFormatting
import com.ixverix.stocktapandroid.model.UserProfile
import com.ixverix.stocktapandroid.model.UserSession
import com.ixverix.stocktapandroid.model.Username
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Account lifecycle on top of Rork auth + the StockTap API.
 *
 * [restoreSession] hydrates from the token manager when it can refresh, otherwise from the last
 * observed profile (cached locally) so a non-auth failure doesn't sign the user out.
 */
class AuthService(
    private val tokens: RorkTokenManager,
    private val api: StockTapApi,
    private val store: SecureStore,
) {
    /**
     * Unknown keys in stored JSON are ignored, and explicitNulls = false leaves a null avatarUrl
     * out when encoding, so it decodes back to its null default.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Restores a signed-in session, if any. */
    suspend fun restoreSession(): UserSession? {
        if (!tokens.hasTokens) return null
        // A null token means the session can't be refreshed, so the cached identity is used, or
        // null if nothing is cached.
        val fresh = tokens.validAccessToken()
        return if (fresh == null) cachedProfile()?.let(::UserSession) // offline/refresh-failed: cached identity
        else try {
            val me = api.me()
            cache(me.profile)
            UserSession(me.profile)
        } catch (_: ApiException.Unauthorized) {
            // Unauthorized is the only failure that ends the session: tokens and the cached
            // profile are both dropped and null is returned.
            tokens.signOut(); clearCache(); null
        } catch (_: Exception) {
            // Any other failure keeps the user signed in with the cached profile, or yields null
            // if the cache is missing or unreadable.
            cachedProfile()?.let(::UserSession)
        }
    }

    /** Signs in, then loads the profile from /me. */
    suspend fun signIn(provider: AuthProvider): UserSession {
        // AuthExceptions from the token manager pass through unchanged; any other exception
        // becomes Backend with its message or a default.
        try {
            tokens.signIn(provider)
        } catch (e: AuthException) {
            throw e
        } catch (e: Exception) {
            throw AuthException.Backend(e.message ?: "Sign in failed.")
        }
        return refreshProfile()
    }

    /** Reloads the full profile from /me. */
    suspend fun refreshProfile(): UserSession {
        // The token value is unused; this only checks that a session exists before /me is called,
        // and API errors propagate unwrapped.
        tokens.validAccessToken() ?: throw AuthException.NoSession()
        val me = api.me()
        cache(me.profile)
        return UserSession(me.profile)
    }

    /** True if [username] is free. */
    suspend fun isUsernameAvailable(username: String): Boolean {
        val normalized = Username.normalize(username)
        val validation = Username.validate(normalized)
        if (!validation.isValid) throw AuthException.InvalidUsername(validation.message ?: "Invalid username.")
        return api.isUsernameAvailable(normalized)
    }

    /** Claims a username + display name on the server, then caches the returned profile. */
    suspend fun claimUsername(username: String, displayName: String): UserSession {
        // Parse returns null for invalid input, and the error message then comes from validating
        // the raw input.
        val normalized = Username.parse(username)
            ?: throw AuthException.InvalidUsername(Username.validate(username).message ?: "Invalid username.")
        try {
            // A display name that is blank after trimming is sent as null.
            val me = api.claimUsername(normalized, displayName.trim().takeIf { it.isNotEmpty() })
            cache(me.profile)
            // The profile is cached before the token check, so NoSession can be thrown after the
            // cache was already updated.
            return UserSession(tokens.validAccessToken()?.let { me.profile } ?: throw AuthException.NoSession())
        } catch (e: ApiException.Server) {
            // Server codes map to specific AuthExceptions, and any unrecognised code becomes
            // Backend.
            throw when (e.code) {
                "USERNAME_TAKEN" -> AuthException.UsernameTaken(normalized)
                "USERNAME_INVALID", "USERNAME_RESERVED" -> AuthException.InvalidUsername(e.message ?: "Invalid username.")
                else -> AuthException.Backend(e.message ?: "Couldn't claim that handle.")
            }
        } catch (e: ApiException) {
            // Other ApiExceptions, including Unauthorized, become Backend; non-API exceptions
            // propagate as they are.
            throw AuthException.Backend(e.message ?: "Couldn't claim that handle.")
        }
    }

    /** Updates the display name on the server, then caches the returned profile. */
    @Throws(AuthException.Backend::class, AuthException.NoSession::class, ApiException.Decoding::class)
    suspend fun updateDisplayName(displayName: String): UserSession {
        val trimmed = displayName.trim()
        // Whitespace-only names are rejected before any network call.
        if (trimmed.isEmpty()) throw AuthException.Backend("Enter a display name.")
        val me = api.updateDisplayName(trimmed)
        cache(me.profile)
        return UserSession(tokens.validAccessToken()?.let { me.profile } ?: throw AuthException.NoSession())
    }

    /** Clears tokens and the cached profile. */
    fun signOut() {
        tokens.signOut()
        clearCache()
    }

    /**
     * Any decode failure yields null, so it is treated as no cache; a missing or unparseable
     * createdAt becomes Instant.EPOCH.
     */
    private fun cachedProfile(): UserProfile? = store.getString(PROFILE_KEY)?.let {
        try {
            val cached = json.decodeFromString(CachedProfile.serializer(), it)
            UserProfile(
                id = cached.id, username = cached.username, displayName = cached.displayName, avatarUrl = cached.avatarUrl,
                createdAt = DateFormatting.parseInstant(cached.createdAt) ?: Instant.EPOCH, isVerified = cached.isVerified,
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun cache(profile: UserProfile) {
        // createdAt is stored as an ISO timestamp string so cachedProfile can parse it back.
        val cached = CachedProfile(
            id = profile.id, username = profile.username, displayName = profile.displayName,
            avatarUrl = profile.avatarUrl, createdAt = DateFormatting.isoTimestamp(profile.createdAt), isVerified = profile.isVerified,
        )
        store.putString(PROFILE_KEY, json.encodeToString(CachedProfile.serializer(), cached))
    }

    private fun clearCache() = store.remove(PROFILE_KEY)

    @Serializable
    private data class CachedProfile(
        val id: String,
        val username: String,
        val displayName: String,
        val avatarUrl: String? = null,
        val createdAt: String,
        val isVerified: Boolean = false,
    )

    private companion object {
        // Renaming this key makes previously stored profiles unreachable.
        const val PROFILE_KEY = "profile-cache.v1"
    }
}

/*
 * Runs a PKCE sign-in against the auth service and keeps the resulting access and refresh tokens
 * as one JSON string in the secure store. signIn posts a SHA-256 challenge to initiate and gets a
 * code in one of two ways: by polling (popup flow) or by waiting for the UI to pass the redirect
 * code into handleCallback. It then exchanges that code, with the verifier, for tokens.
 * validAccessToken reads the stored token's exp claim and, under a mutex, refreshes it within 60
 * seconds of expiry. The pendingCode deferred links runBrowserFlow, handleCallback and
 * cancelPendingSignIn, so browserLauncher must be set before a browser flow starts.
 */
package com.ixverix.stocktapandroid.core.auth

import android.util.Base64
import com.ixverix.stocktapandroid.AppConfig
import com.ixverix.stocktapandroid.core.security.SecureStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Signs in through the auth service (PKCE) and keeps the resulting tokens in [SecureStore].
 */
class RorkTokenManager(private val store: SecureStore) {

    /**
     * ignoreUnknownKeys lets server replies carry extra fields; explicitNulls = false drops a null
     * refreshToken when saving and lets a missing one decode to its null default.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val http = HttpClient(Android) {
        // Non-2xx replies do not throw here, so every caller checks the status itself; connect and
        // socket timeouts are 30 seconds each.
        expectSuccess = false
        engine {
            connectTimeout = 30_000
            socketTimeout = 30_000
        }
    }

    /** Set by the UI: opens the sign-in URL in a browser. */
    var browserLauncher: ((String) -> Unit)? = null

    /**
     * Deferred for the browser flow in progress; runBrowserFlow sets it, handleCallback or
     * cancelPendingSignIn completes it, and it is cleared when that flow ends.
     */
    private var pendingCode: CompletableDeferred<String>? = null
    private val refreshMutex = Mutex()

    val isConfigured: Boolean get() = AppConfig.isAuthConfigured
    /**
     * Reads and decodes the store on every access; a stored value that no longer decodes counts as
     * no tokens.
     */
    val hasTokens: Boolean get() = loadTokens() != null
    /**
     * True only while a browser flow is waiting; the popup polling path never sets pendingCode.
     */
    val isSigningIn: Boolean get() = pendingCode?.isActive == true

    /**
     * Decodes claims from the stored access token with no network call and no expiry check, so it
     * can still describe an expired session.
     */
    val storedIdentity: TokenIdentity? get() = loadTokens()?.accessToken?.let { claims(it) }

    /** A valid access token, refreshing it first if it expires within a minute. */
    suspend fun validAccessToken(): String? {
        val tokens = loadTokens() ?: return null
        val exp = claimsExp(tokens.accessToken)
        val now = Instant.now().epochSecond
        // Example: with now = 1000, exp = 1100 returns the token as is, while exp = 1050 falls
        // inside the 60-second margin and goes to refresh; a token with no readable exp also
        // refreshes.
        if (exp != null && exp > now + 60) return tokens.accessToken
        return refreshAccessToken()
    }

    /**
     * The mutex lets only one refresh run at a time; callers that queued behind it re-check below
     * and pick up the freshly saved token instead of sending another request.
     */
    private suspend fun refreshAccessToken(): String? = refreshMutex.withLock {
        val tokens = loadTokens() ?: return null
        val exp = claimsExp(tokens.accessToken)
        val now = Instant.now().epochSecond
        if (exp != null && exp > now + 60) return tokens.accessToken   // another caller refreshed
        // With no stored refresh token the caller gets null and the stored tokens stay as they
        // are.
        val refreshToken = tokens.refreshToken ?: return null

        val response = try {
            postJson(
                AppConfig.authUrl + "/oauth/refresh",
                mapOf("app_key" to AppConfig.appKey, "refresh_token" to refreshToken),
            )
        } catch (e: Exception) {
            return null   // network error — leave tokens untouched
        }
        // Any non-200 status, including server errors, clears the tokens, whereas a thrown request
        // above leaves them.
        if (response.status != 200) {
            clearTokens()   // refresh failed — the session is gone
            return null
        }
        // A 200 reply lacking access_token returns null and keeps the old pair stored.
        val access = response.body.stringOrNull("access_token") ?: return null
        // A rotated refresh_token in the reply replaces the old one; otherwise the old one is kept.
        saveTokens(Tokens(access, response.body.stringOrNull("refresh_token") ?: refreshToken))
        access
    }

    suspend fun signIn(provider: AuthProvider): TokenIdentity {
        if (!isConfigured) throw AuthException.Misconfigured()

        // 32 random bytes encode to a 43-character verifier; its SHA-256 digest, also 32 bytes,
        // gives a 43-character challenge. Only the challenge is sent to initiate; the verifier is
        // held for exchange.
        val verifier = randomUrlSafe(32)
        val challenge = base64Url(MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII)))

        val response = postJson(
            AppConfig.authUrl + "/oauth/initiate",
            mapOf(
                "app_key" to AppConfig.appKey,
                "provider" to provider.wire,
                "code_challenge" to challenge,
                "target" to "rn",
                "env" to "native",
            ),
        )
        if (response.status != 200) {
            throw AuthException.Backend(response.errorMessage("Sign in failed (${response.status})."))
        }
        val authUrl = response.body.stringOrNull("auth_url")
            ?: throw AuthException.Backend("The sign-in service returned no URL.")
        val state = response.body.stringOrNull("state")
        val flow = response.body.stringOrNull("flow")

        // Polling is used only when the reply says flow is popup and includes a state; a missing
        // state or any other flow value goes straight to the browser.
        val code = if (flow == "popup" && state != null) {
            try {
                pollForCode(state)
            } catch (e: PopupCancelled) {
                // The popup was cancelled: fall back to the browser flow.
                runBrowserFlow(authUrl)
            }
        } else {
            runBrowserFlow(authUrl)
        }

        // exchange saves the tokens before returning the identity, so after a completed sign-in
        // hasTokens is true.
        return exchange(code, verifier)
    }

    /**
     * Called by the UI with the code from the sign-in redirect; completes a pending browser flow.
     */
    fun handleCallback(code: String?) {
        // With no flow waiting the code is ignored; a callback arriving after the deferred has
        // already completed has no effect, because complete then returns false.
        val pending = pendingCode ?: return
        if (!code.isNullOrEmpty()) pending.complete(code)
        else pending.completeExceptionally(AuthException.Backend("No authorization code was returned."))
    }

    fun cancelPendingSignIn() {
        // Only an active deferred is failed; the waiting runBrowserFlow then rethrows Cancelled
        // out of signIn.
        pendingCode?.takeIf { it.isActive }
            ?.completeExceptionally(AuthException.Cancelled())
    }

    fun signOut() = clearTokens()

    private suspend fun runBrowserFlow(authUrl: String): String {
        // Checked before pendingCode is set, so a missing launcher fails without leaving a
        // deferred behind.
        val launcher = browserLauncher
            ?: throw AuthException.Backend("No browser is available to sign in.")
        val pending = CompletableDeferred<String>()
        pendingCode = pending
        // The launcher runs on the main dispatcher since it opens UI; pendingCode is already
        // assigned, so even an immediate redirect finds the deferred to complete.
        withContext(Dispatchers.Main) { launcher(authUrl) }
        try {
            return awaitWithTimeout(pending, 300_000)
        } finally {
            // The identity check keeps a newer flow's deferred from being cleared when an older
            // flow finishes.
            if (pendingCode === pending) pendingCode = null
        }
    }

    /**
     * Races the deferred against a timer in one scope. If the timer fires first, its exception
     * cancels the scope, abandons the await and propagates; otherwise finally cancels the timer.
     * With 300_000 ms the browser flow waits up to five minutes.
     */
    private suspend fun awaitWithTimeout(deferred: Deferred<String>, millis: Long): String =
        coroutineScope {
            val timeout = async {
                delay(millis)
                throw AuthException.Backend("Sign-in timed out — please try again.")
            }
            try {
                deferred.await()
            } finally {
                timeout.cancel()
            }
        }

    /**
     * The popup flow delivers the code through this poll.
     */
    private suspend fun pollForCode(state: String): String {
        // Each pass sleeps 1.5 s before asking, so the 300-second window allows at most about 200
        // requests.
        val deadline = Instant.now().plusSeconds(300)
        while (Instant.now().isBefore(deadline)) {
            delay(1_500)
            val response = try {
                postJson(
                    AppConfig.authUrl + "/oauth/poll-code",
                    mapOf("app_key" to AppConfig.appKey, "state" to state),
                )
            } catch (e: Exception) {
                null   // transient network blip — keep polling
            }
            // Non-200 replies, failed requests, a ready status without a code and any other status
            // all simply loop again.
            if (response?.status == 200) {
                when (response.body.stringOrNull("status")) {
                    "ready" -> response.body.stringOrNull("code")?.let { return it }
                    "cancelled" -> throw PopupCancelled()   // the known fallback signal
                    else -> Unit
                }
            }
        }
        throw AuthException.Backend("Sign-in timed out — please try again.")
    }

    // Thrown when the popup reports that sign-in was cancelled.
    private class PopupCancelled : Exception()

    /**
     * Sends the code with the original verifier so the service can match it against the challenge
     * given at initiate; the identity comes from the new access token's claims.
     */
    private suspend fun exchange(code: String, verifier: String): TokenIdentity {
        val response = postJson(
            AppConfig.authUrl + "/oauth/token",
            mapOf("app_key" to AppConfig.appKey, "code" to code, "code_verifier" to verifier),
        )
        if (response.status != 200) {
            throw AuthException.Backend(response.errorMessage("Sign in failed (${response.status})."))
        }
        val access = response.body.stringOrNull("access_token")
            ?: throw AuthException.Backend("The sign-in token couldn't be read.")
        val refresh = response.body.stringOrNull("refresh_token")
        saveTokens(Tokens(access, refresh))
        return claims(access) ?: throw AuthException.Backend("The sign-in token couldn't be read.")
    }

    // ---- Pieces ----

    private class JsonResponse(val status: Int, val body: JsonObject) {
        /**
         * Uses the reply's error field when present as a primitive, else the fallback, e.g. "Sign
         * in failed (401).".
         */
        fun errorMessage(fallback: String): String =
            body.stringOrNull("error") ?: fallback
    }

    /**
     * Encodes fields as a flat JSON object of strings and returns the status with the parsed body;
     * a body that is not a JSON object becomes an empty object, so every lookup on it yields null.
     */
    private suspend fun postJson(url: String, fields: Map<String, String>): JsonResponse {
        val payload = json.encodeToString(
            MapSerializer(
                String.serializer(),
                String.serializer(),
            ),
            fields,
        )
        val response = http.post(url) {
            header("Content-Type", "application/json")
            header("Accept", "application/json")
            setBody(payload)
        }
        val text = response.bodyAsText()
        val body = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
        return JsonResponse(response.status.value, body)
    }

    @Serializable
    private data class Tokens(val accessToken: String, val refreshToken: String? = null)

    private fun loadTokens(): Tokens? {
        /**
         * A missing key means no session; an undecodable value is treated the same way rather than
         * thrown.
         */
        val raw = store.getString(STORAGE_KEY) ?: return null
        return try {
            json.decodeFromString(Tokens.serializer(), raw)
        } catch (e: Exception) {
            null
        }
    }

    private fun saveTokens(tokens: Tokens) {
        store.putString(STORAGE_KEY, json.encodeToString(Tokens.serializer(), tokens))
    }

    private fun clearTokens() {
        // Removing this one key is how both a failed refresh and signOut end the session.
        store.remove(STORAGE_KEY)
    }

    // ---- JWT claims (unverified; only read here) ----

    private fun claimsExp(token: String): Long? =
        payload(token)?.get("exp")?.jsonPrimitive?.content?.toDoubleOrNull()?.toLong()

    /**
     * Requires a sub claim while email and name are optional; a token without sub yields null,
     * which makes exchange fail.
     */
    private fun claims(token: String): TokenIdentity? {
        val payload = payload(token) ?: return null
        val sub = payload["sub"]?.jsonPrimitive?.content ?: return null
        return TokenIdentity(
            sub,
            payload["email"]?.jsonPrimitive?.content,
            payload["name"]?.jsonPrimitive?.content,
        )
    }

    private fun payload(token: String): JsonObject? {
        val parts = token.split(".")
        // Only a three-part dot-separated token is read; the middle part is decoded as unpadded
        // base64url and parsed as a JSON object, with any failure giving null.
        if (parts.size != 3) return null
        return try {
            val bytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
        } catch (e: Exception) {
            null
        }
    }

    // ---- PKCE helpers ----

    private fun randomUrlSafe(byteCount: Int): String {
        val bytes = ByteArray(byteCount).also { SecureRandom().nextBytes(it) }
        return base64Url(bytes)
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        const val STORAGE_KEY = "rork-auth-tokens.v1"
    }
}

/**
 * Returns the text of a primitive value, so numbers come back as their digits; absent keys,
 * objects and arrays give null.
 */
private fun JsonObject.stringOrNull(key: String): String? =
    (get(key) as? JsonPrimitive)?.content

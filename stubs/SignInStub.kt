// Stands in for the Rork sign-in service (EXPO_PUBLIC_RORK_AUTH_URL, called by core/auth/RorkTokenManager):
// /oauth/initiate, the authorize page (302 to rork-<projectId>://auth/callback?code=...), /oauth/token (PKCE S256),
// /oauth/refresh and /oauth/poll-code; it issues HS256 JWTs (sub, name, exp) that BackendStub accepts.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SignInStub(val appKey: String = "stub-app-key", val projectId: String = "stocktap-stub") {
    /** The user who signs in when the authorize URL carries no `user=` parameter. */
    @Volatile var nextUser: String = "alice"
    @Volatile var tokenLifetimeSeconds: Long = 3600

    private class Grant(val challenge: String, val expires: Instant) {
        var code: String? = null
        var user: String? = null
    }

    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val states = ConcurrentHashMap<String, Grant>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val server = startServer(::handle)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.shutdown()

    /** The backend user id (`sub`) a sign-in as [user] gets. */
    fun subjectOf(user: String) = "usr_" + user.lowercase()

    /** A signed access token for [user], as /oauth/token issues (a negative lifetime gives an expired one). */
    fun accessToken(user: String, lifetimeSeconds: Long = tokenLifetimeSeconds): String {
        val now = Instant.now().epochSecond
        val head = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = buildJsonObject {
            put("sub", subjectOf(user)); put("name", user); put("iat", now); put("exp", now + lifetimeSeconds)
        }
        val body = b64url(claims.toString().toByteArray())
        return "$head.$body.${b64url(hmac("$head.$body"))}"
    }

    /** The claims of a token this service signed and that has not expired, else null. */
    fun verify(token: String): JsonObject? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val sig = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(sig, hmac("${parts[0]}.${parts[1]}"))) return null
        val claims = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        }.getOrNull() ?: return null
        val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull ?: return null
        // A token without `exp` is rejected here, though JWT makes that claim optional.
        return claims.takeIf { exp > Instant.now().epochSecond && it.str("sub") != null }
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path == "/oauth/authorize") return authorize(ex)
        if (ex.requestMethod != "POST") return ex.reply(404, error("Not found."))
        val body = ex.jsonBody() ?: return ex.reply(400, error("Malformed request."))
        if (body.str("app_key") != appKey) return ex.reply(401, error("Unknown app key."))
        val now = Instant.now()
        when (path) {
            "/oauth/initiate" -> {
                val challenge = body.str("code_challenge")
                if (challenge == null || !challenge.matches(Regex("[A-Za-z0-9_-]{43}")))
                    return ex.reply(400, error("A PKCE code challenge is required."))
                val state = randomToken(16)
                states[state] = Grant(challenge, now.plusSeconds(600))
                ex.reply(200, buildJsonObject {
                    put("auth_url", "$baseUrl/oauth/authorize?state=$state"); put("state", state); put("flow", "browser")
                })
            }
            "/oauth/poll-code" -> {
                val grant = states[body.str("state")] ?: return ex.reply(404, error("Unknown sign-in request."))
                val code = grant.code?.takeIf { codes[it] === grant }
                ex.reply(200, buildJsonObject {
                    if (code != null) { put("status", "ready"); put("code", code) } else put("status", "pending")
                })
            }
            "/oauth/token" -> {
                val grant = body.str("code")?.let { codes.remove(it) }
                    ?: return ex.reply(400, error("The sign-in code is invalid or was already used."))
                states.values.remove(grant)
                if (now.isAfter(grant.expires)) return ex.reply(400, error("The sign-in code expired."))
                val verifier = body.str("code_verifier")
                val digest = verifier?.let { b64url(MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.US_ASCII))) }
                if (digest != grant.challenge) return ex.reply(400, error("PKCE verification failed."))
                val user = grant.user!!
                val refresh = randomToken(32).also { refreshTokens[it] = user }
                ex.reply(200, buildJsonObject {
                    put("access_token", accessToken(user)); put("refresh_token", refresh)
                    put("token_type", "Bearer"); put("expires_in", tokenLifetimeSeconds)
                })
            }
            "/oauth/refresh" -> {
                val refresh = body.str("refresh_token")
                val user = refresh?.let { refreshTokens[it] } ?: return ex.reply(401, error("Your session has ended. Sign in again."))
                ex.reply(200, buildJsonObject { put("access_token", accessToken(user)); put("refresh_token", refresh) })
            }
            else -> ex.reply(404, error("Not found."))
        }
    }

    private fun authorize(ex: HttpExchange) {
        val q = ex.query()
        val state = q["state"]
        val grant = state?.let { states[it] }?.takeIf { it.code == null && Instant.now().isBefore(it.expires) }
            ?: return ex.replyText(400, "Unknown or expired sign-in request.")
        val user = (q["user"] ?: nextUser).trim()
        if (!user.matches(Regex("[A-Za-z0-9._-]{1,40}"))) return ex.replyText(400, "Unknown user.")
        val code = randomToken(32)
        grant.user = user; grant.code = code; codes[code] = grant
        ex.responseHeaders.set("Location", "rork-$projectId://auth/callback?code=$code&state=${URLEncoder.encode(state, "UTF-8")}")
        ex.sendResponseHeaders(302, -1)
    }
}

internal fun startServer(handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) {
                runCatching { ex.reply(500, buildJsonObject { put("error", e.toString()) }) }
            } finally { ex.close() }
        }
        start()
    }

internal fun HttpServer.shutdown() {
    stop(0)
    (executor as ExecutorService).shutdownNow()
}

internal fun HttpExchange.reply(status: Int, body: JsonElement) {
    val bytes = body.toString().toByteArray()
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

internal fun HttpExchange.replyText(status: Int, text: String) {
    val bytes = text.toByteArray()
    responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

/** The request body as a JSON object; an empty body is `{}`, anything else that is not an object is null. */
internal fun HttpExchange.jsonBody(): JsonObject? {
    val text = requestBody.readBytes().decodeToString()
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
}

internal fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore("=")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

internal fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun randomToken(bytes: Int): String = b64url(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

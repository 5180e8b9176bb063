/*
 * Sends backend requests through Ktor's Android engine and turns every outcome into either the
 * response body text or an ApiException. send builds the URL from baseUrl plus the request path
 * and query, fetches a bearer token only when the request requires auth, then performs the call
 * and reads the body. Non-2xx statuses become Unauthorized for 401, otherwise Server errors filled
 * from a decoded ApiErrorPayload when the body parses as one. decode parses the text send returns,
 * using the same json settings.
 */
package com.ixverix.stocktapandroid.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/**
 * Ktor HTTP client for the StockTap backend.
 *
 * Executes semantic [ApiRequest]s, injects the bearer token on protected calls, and
 * maps failures to typed [ApiException].
 */
class ApiClient(
    private val baseUrl: String,
    private val tokenProvider: suspend () -> String?,
) {
    /**
     * Public because the public inline decode reads it; unknown keys are ignored and
     * coerceInputValues lets invalid values fall back to property defaults.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = true
        coerceInputValues = true
    }

    private val http = HttpClient(Android) {
        // Keeps Ktor from throwing on non-2xx statuses so send can map them itself.
        expectSuccess = false
        engine {
            connectTimeout = 30_000
            socketTimeout = 30_000
        }
    }

    /** Sends [request], returning the raw response body (empty for 204). Throws [ApiException]. */
    suspend fun send(request: ApiRequest): String {
        // baseUrl and path are joined verbatim, so slashes are not adjusted; any parse failure
        // becomes InvalidUrl.
        val url = try {
            URLBuilder().apply {
                takeFrom(baseUrl + request.path)
                for ((key, value) in request.query) parameters.append(key, value)
            }.build()
        } catch (e: Exception) {
            throw ApiException.InvalidUrl
        }

        val token = if (request.requiresAuth) {
            // A missing token fails here, before any network traffic.
            tokenProvider() ?: throw ApiException.Unauthorized
        } else {
            null
        }

        val response: HttpResponse = try {
            http.request(url) {
                method = request.method
                header("Accept", "application/json")
                header("Content-Type", "application/json")
                if (token != null) header("Authorization", "Bearer $token")
                val body = request.body
                if (body != null) setBody(body)
            }
        } catch (e: CancellationException) {
            // A cancelled call is not a network failure; the caller's coroutine stops.
            throw e
        } catch (e: Exception) {
            throw ApiException.Transport(e.message ?: e.javaClass.simpleName)
        }

        val text = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiException.Transport(e.message ?: "Unreadable response")
        }

        val status = response.status.value
        if (status in 200..299) return text
        // Checked before payload decoding, so a 401 body is never read.
        if (status == 401) throw ApiException.Unauthorized
        // Fall back to a generic error when the body is not a structured error payload.
        val payload = try {
            json.decodeFromString<ApiErrorPayload>(text)
        } catch (e: Exception) {
            null
        }
        if (payload != null) {
            throw ApiException.Server(
                status = status,
                code = payload.error.code,
                serverMessage = payload.error.message,
                detail = payload.error.detail,
            )
        }
        // For example, a 503 with an HTML body yields code "HTTP_503".
        throw ApiException.Server(status, "HTTP_$status", "Server error ($status).", null)
    }

    /**
     * Reified so the target type reaches decodeFromString at each call site; any parse error
     * becomes Decoding.
     */
    inline fun <reified T> decode(text: String): T = try {
        json.decodeFromString(text)
    } catch (e: Exception) {
        throw ApiException.Decoding(e.message ?: "decode")
    }
}

/*
 * Maps backend routes to typed suspend calls over ApiClient. Each call builds an ApiRequest from a
 * path, an optional HTTP method, query map or JSON body, passes it to client.send, decodes the
 * returned text into a transfer DTO and converts that DTO into a domain model. JSON encoding and
 * decoding both use client.json, so the class holds no state of its own beyond the client. Signed
 * operations (executing an intent, creating a link) share one mapping from TransferAuthorization
 * to the wire body, so both send the same authorization fields.
 */
package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.core.wallet.TransferAuthorization
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.Holding
import com.ixverix.stocktapandroid.model.PricePoint
import com.ixverix.stocktapandroid.model.PriceRange
import com.ixverix.stocktapandroid.model.Quote
import com.ixverix.stocktapandroid.model.RegisteredDevice
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockRequest
import com.ixverix.stocktapandroid.model.Transfer
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.model.UserProfile

import io.ktor.http.HttpMethod

import kotlinx.serialization.serializer

/** Typed, domain-level surface over [ApiClient] — one function per backend route. */
class StockTapApi(private val client: ApiClient) {

    /**
     * Resolves the serializer for the reified T through the client's serializers module, so
     * contextual registrations in that module apply, and returns the encoded JSON text.
     */
    private inline fun <reified T> body(value: T): String =
        client.json.encodeToString(client.json.serializersModule.serializer<T>(), value)

    /** Parses a response body, reporting any parse failure as [ApiException.Decoding]. */
    private inline fun <reified T> decode(text: String): T {
        // Decoding is not suspending, so this catch only sees parse and serializer failures raised
        // by decodeFromString, not coroutine cancellation from the network call.
        return try {
            val json = client.json
            json.decodeFromString(json.serializersModule.serializer<T>(), text)
        } catch (e: Exception) {
            // A failure with no message is still reported, with "decode" as the fallback text.
            throw ApiException.Decoding(e.message ?: "decode")
        }
    }

    /**
     * Copies every field of the authorization, taking signedAt from its text form, so the
     * timestamp sent is exactly the string held by the authorization rather than a reformatted
     * value.
     */
    private fun authorizationBody(authorization: TransferAuthorization): AuthorizationBody =
        AuthorizationBody(
            payload = authorization.payload,
            signature = authorization.signature,
            deviceKeyFingerprint = authorization.deviceKeyFingerprint,
            signedAt = authorization.signedAtText,
            biometricVerified = authorization.biometricVerified,
            payloadDigest = authorization.payloadDigest,
        )

    // ── Identity ────────────────────────────────────────────────────────

    data class MeResponse(val profile: UserProfile, val devices: List<RegisteredDevice>)

    suspend fun me(): MeResponse {
        // No method is passed here, so the request uses ApiRequest's default method.
        val json = client.send(ApiRequest("/v1/me"))
        val dto = decode<ProfileDto>(json)
        return MeResponse(dto.profile(), dto.registeredDevices())
    }

    /**
     * The PATCH response is the full profile, so callers get the updated name together with the
     * current device list in one round trip.
     */
    suspend fun updateDisplayName(displayName: String): MeResponse {
        val json = client.send(
            ApiRequest(
                "/v1/me", HttpMethod.Patch,
                body = client.json.encodeToString(DisplayNameBody.serializer(), DisplayNameBody(displayName)),
            )
        )
        val dto = decode<ProfileDto>(json)
        return MeResponse(dto.profile(), dto.registeredDevices())
    }

    /**
     * A null displayName is encoded as the client's Json configuration dictates, either as an
     * explicit null or omitted.
     */
    suspend fun claimUsername(username: String, displayName: String?): MeResponse {
        val json = client.send(
            ApiRequest(
                "/v1/me/username", HttpMethod.Post,
                body = client.json.encodeToString(
                    ClaimUsernameBody.serializer(), ClaimUsernameBody(username, displayName)
                ),
            )
        )
        val dto = decode<ProfileDto>(json)
        return MeResponse(dto.profile(), dto.registeredDevices())
    }

    suspend fun isUsernameAvailable(username: String): Boolean {
        val json = client.send(
            ApiRequest("/v1/usernames/$username/availability")
        )
        // Only the available flag of the response is used; any other fields are dropped.
        return decode<AvailabilityResponse>(json).available
    }

    suspend fun registerDeviceKey(
        fingerprint: String,
        publicKey: String,
        hardwareBacked: Boolean,
        deviceName: String,
    ): RegisteredDevice {
        // Registers this device's public key under its fingerprint and returns the device record
        // built from the response.
        val json = client.send(
            ApiRequest(
                "/v1/me/device-keys", HttpMethod.Post,
                body = client.json.encodeToString(
                    RegisterDeviceBody.serializer(),
                    RegisterDeviceBody(fingerprint, publicKey, hardwareBacked, deviceName),
                ),
            )
        )
        return decode<DeviceDto>(json).model()
    }

    // ── Directory ───────────────────────────────────────────────────────

    suspend fun searchUsers(query: String): List<UserPreview> {
        // The search text travels as the q query parameter, with encoding left to the client.
        val json = client.send(
            ApiRequest("/v1/users/search", query = mapOf("q" to query))
        )
        return decode<UsersResponse>(json).users.map { it.model() }
    }

    suspend fun user(username: String): UserPreview {
        val json = client.send(ApiRequest("/v1/users/$username"))
        return decode<UserPreviewDto>(json).model()
    }

    // ── Market ──────────────────────────────────────────────────────────

    suspend fun assets(query: String?): List<Asset> {
        // A null or empty query sends no parameters at all instead of an empty q value.
        val json = client.send(
            ApiRequest("/v1/assets", query = if (query.isNullOrEmpty()) emptyMap() else mapOf("q" to query))
        )
        return decode<AssetsResponse>(json).assets.map { it.model() }
    }

    suspend fun asset(ticker: String): Asset {
        val json = client.send(ApiRequest("/v1/assets/$ticker"))
        return decode<AssetDto>(json).model()
    }

    suspend fun quotes(tickers: List<String>): Map<String, Quote> {
        // An empty list returns at once with no network call.
        if (tickers.isEmpty()) return emptyMap()
        // Tickers are joined with commas into one symbols parameter, e.g. ["AAPL", "MSFT"] becomes
        // symbols=AAPL,MSFT. The result map is keyed by whatever keys the response holds.
        val json = client.send(
            ApiRequest("/v1/market/quotes",
                query = mapOf("symbols" to tickers.joinToString(",")),
            )
        )
        return decode<QuotesResponse>(json).quotes.mapValues { it.value.model() }
    }

    suspend fun history(ticker: String, range: PriceRange): List<PricePoint> {
        // The range is sent as its wire string, not its enum name.
        val json = client.send(
            ApiRequest("/v1/market/history",
                query = mapOf("symbol" to ticker, "range" to range.wire),
            )
        )
        return decode<HistoryResponse>(json).points.map { it.model() }
    }

    // ── Portfolio + transfer ledger ─────────────────────────────────────

    suspend fun portfolio(): List<Holding> {
        // Each holding DTO is converted one by one, so the list keeps the response's order.
        val json = client.send(ApiRequest("/v1/portfolio"))
        return decode<PortfolioResponse>(json).holdings.map { it.model() }
    }

    suspend fun transfers(): List<Transfer> {
        val json = client.send(ApiRequest("/v1/transfers"))
        return decode<TransfersResponse>(json).transfers.map { it.model() }
    }

    suspend fun transfer(id: String): Transfer {
        val json = client.send(ApiRequest("/v1/transfers/$id"))
        return decode<TransferDto>(json).model()
    }

    // ── Intents ─────────────────────────────────────────────────────────

    suspend fun createIntent(body: CreateIntentBody): TransferIntent {
        // The caller builds the whole CreateIntentBody; it is encoded with its generated
        // serializer.
        val json = client.send(
            ApiRequest("/v1/transfers/intents", HttpMethod.Post,
                body = client.json.encodeToString(CreateIntentBody.serializer(), body),
            )
        )
        return decode<IntentDto>(json).model()
    }

    suspend fun intent(id: String): TransferIntent {
        val json = client.send(ApiRequest("/v1/transfers/intents/$id"))
        return decode<IntentDto>(json).model()
    }

    /**
     * Returns the intent as the backend reports it after the recipient is attached, so callers
     * should use this value rather than their earlier copy.
     */
    suspend fun attachRecipient(intentId: String, recipientId: String): TransferIntent {
        val json = client.send(
            ApiRequest("/v1/transfers/intents/$intentId/recipient", HttpMethod.Post,
                body = client.json.encodeToString(RecipientBody.serializer(), RecipientBody(recipientId)),
            )
        )
        return decode<IntentDto>(json).model()
    }

    suspend fun cancelIntent(id: String) {
        // The response body is ignored and never decoded, so any content returned by a successful
        // call is accepted.
        client.send(ApiRequest("/v1/transfers/intents/$id/cancel", HttpMethod.Post))
    }

    /** Executes the intent, signed with [authorization]. */
    suspend fun execute(intentId: String, authorization: TransferAuthorization): Transfer {
        // The authorization is nested inside the execute body, not sent as top-level fields.
        val body = ExecuteIntentBody(authorizationBody(authorization))
        val json = client.send(
            ApiRequest("/v1/transfers/intents/$intentId/execute", HttpMethod.Post,
                body = client.json.encodeToString(ExecuteIntentBody.serializer(), body),
            )
        )
        return decode<TransferDto>(json).model()
    }

    /**
     * The session token goes in the path and the POST has no body; the joined intent comes back.
     */
    suspend fun joinTapSession(token: String): TransferIntent {
        val json = client.send(
            ApiRequest("/v1/tap/sessions/$token/join", HttpMethod.Post)
        )
        return decode<IntentDto>(json).model()
    }

    // ── Stock links ─────────────────────────────────────────────────────

    suspend fun links(): List<StockLink> {
        val json = client.send(ApiRequest("/v1/links"))
        return decode<StockLinksResponse>(json).links.map { it.model() }
    }

    suspend fun createLink(
        intentId: String,
        message: String,
        authorization: TransferAuthorization,
    ): StockLink {
        // The link body bundles the intent id and message with the same authorization fields used
        // by execute.
        val body = CreateLinkBody(
            intentId = intentId,
            message = message,
            authorization = authorizationBody(authorization),
        )
        val json = client.send(
            ApiRequest("/v1/links", HttpMethod.Post,
                body = client.json.encodeToString(CreateLinkBody.serializer(), body),
            )
        )
        return decode<StockLinkDto>(json).model()
    }

    suspend fun link(code: String): StockLink {
        val json = client.send(ApiRequest("/v1/links/$code"))
        return decode<StockLinkDto>(json).model()
    }

    /**
     * Claiming yields the resulting Transfer, while cancelling returns the updated link.
     */
    suspend fun claimLink(code: String): Transfer {
        val json = client.send(ApiRequest("/v1/links/$code/claim", HttpMethod.Post))
        return decode<TransferDto>(json).model()
    }

    suspend fun cancelLink(code: String): StockLink {
        val json = client.send(ApiRequest("/v1/links/$code/cancel", HttpMethod.Post))
        return decode<StockLinkDto>(json).model()
    }

    // ── Requests ────────────────────────────────────────────────────────

    suspend fun createRequest(body: CreateRequestBody): StockRequest {
        // The request body is built by the caller and sent as-is.
        val json = client.send(
            ApiRequest("/v1/requests", HttpMethod.Post,
                body = client.json.encodeToString(CreateRequestBody.serializer(), body),
            )
        )
        return decode<StockRequestDto>(json).model()
    }

    /**
     * Requests are looked up by code, the same way links are.
     */
    suspend fun request(code: String): StockRequest {
        val json = client.send(ApiRequest("/v1/requests/$code"))
        return decode<StockRequestDto>(json).model()
    }
}

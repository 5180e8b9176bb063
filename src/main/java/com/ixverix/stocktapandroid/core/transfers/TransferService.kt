/*
 * Wraps every StockTapApi call for portfolio, prices, catalog, users, transfer intents, stock
 * links and requests so that callers receive TransferError values instead of raw ApiException
 * failures. Most methods pass straight through mapErrors to the companion's map, which sends
 * server failures on to mapServer to turn server error codes into specific errors. createIntent,
 * createLinkIntent and intentForRequest build the same CreateIntentBody with a different method
 * and optional fields. awaitRecipient and awaitCompletion poll an intent every pollIntervalMs
 * until it gains a recipient or a transfer id, or until it ends.
 */
package com.ixverix.stocktapandroid.core.transfers

import com.ixverix.stocktapandroid.core.network.AmountBody
import com.ixverix.stocktapandroid.core.network.ApiException
import com.ixverix.stocktapandroid.core.network.CreateIntentBody
import com.ixverix.stocktapandroid.core.network.CreateRequestBody
import com.ixverix.stocktapandroid.core.network.StockTapApi
import com.ixverix.stocktapandroid.core.util.parseDecimal
import com.ixverix.stocktapandroid.core.wallet.TransferAuthorization
import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.Holding
import com.ixverix.stocktapandroid.model.PricePoint
import com.ixverix.stocktapandroid.model.PriceRange
import com.ixverix.stocktapandroid.model.Quote
import com.ixverix.stocktapandroid.model.StockLink
import com.ixverix.stocktapandroid.model.StockRequest
import com.ixverix.stocktapandroid.model.Transfer
import com.ixverix.stocktapandroid.model.TransferAmount
import com.ixverix.stocktapandroid.model.TransferDraft
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.TransferIntentStatus
import com.ixverix.stocktapandroid.model.TransferLimits
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.model.Username

import java.math.BigDecimal

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * App-level facade over the data sources. Translates `ApiException`s into `TransferError`s.
 */
class TransferService(
    private val api: StockTapApi,
    private val pollIntervalMs: Long = 1_500,
) {
    /** Runs one data-source call, mapping its `ApiException` to a `TransferError`. */
    private suspend inline fun <T> mapErrors(operation: () -> T): T {
        // Only ApiException is caught, so coroutine cancellation and any other exception propagate
        // untouched. Because the function is inline, the lambda may call the suspending api
        // methods directly.
        try {
            return operation()
        } catch (err: ApiException) {
            // map can return the original Unauthorized instance, so that case is rethrown as-is
            // rather than wrapped.
            throw map(err)
        }
    }

    // — Portfolio & prices —

    suspend fun portfolio(): List<Holding> = mapErrors { api.portfolio() }

    suspend fun transfers(): List<Transfer> = mapErrors { api.transfers() }

    suspend fun transfer(id: String): Transfer = mapErrors { api.transfer(id) }

    suspend fun quotes(tickers: List<String>): Map<String, Quote> = mapErrors { api.quotes(tickers) }

    /** A single ticker's quote, or null when the backend has none. */
    suspend fun quote(ticker: String): Quote? = mapErrors {
        // The result map is read with the uppercased ticker, so a call with "aapl" looks up key
        // "AAPL". A missing key yields null rather than an error.
        api.quotes(listOf(ticker))[ticker.uppercase()]
    }

    suspend fun history(ticker: String, range: PriceRange): List<PricePoint> = mapErrors { api.history(ticker, range) }

    // — Catalog —

    suspend fun assets(query: String?): List<Asset> = mapErrors { api.assets(query) }

    suspend fun asset(ticker: String): Asset = mapErrors { api.asset(ticker) }

    // — Users —

    suspend fun searchUsers(query: String): List<UserPreview> = mapErrors { api.searchUsers(query) }

    /** A preview for a known username, or [TransferError.RecipientNotFound]. */
    suspend fun user(username: String): UserPreview {
        // Normalizing first means the same string is both sent to the API and reported in
        // RecipientNotFound.
        val normalized = Username.normalize(username)
        try {
            return api.user(normalized)
        } catch (err: ApiException) {
            // This case is handled here instead of in mapServer, whose RecipientNotFound carries
            // an empty username. Here the error names the username that was looked up.
            if (err is ApiException.Server && err.code == "RECIPIENT_NOT_FOUND") {
                throw TransferError.RecipientNotFound(normalized)
            }
            throw map(err)
        }
    }

    // — Transfer intents —

    suspend fun createIntent(draft: TransferDraft): TransferIntent = mapErrors {
        // requestCode is explicitly null because this is a direct send, not a payment of a
        // request. recipientID stays null when the draft has no recipient yet.
        api.createIntent(
            CreateIntentBody(
                ticker = draft.asset.ticker,
                amount = AmountBody(draft.amount),
                method = draft.method.wire,
                recipientID = draft.recipient?.id,
                requestCode = null,
                memo = draft.memo,
            )
        )
    }

    /**
     * Polls an intent until a recipient is attached.
     */
    suspend fun awaitRecipient(intentId: String): UserPreview {
        while (true) {
            // Cancellation is checked at the top of each round, so a cancelled caller stops before
            // issuing another intent request.
            coroutineContext.ensureActive()
            val intent = mapErrors { api.intent(intentId) }
            // A recipient wins over any status: an intent that already has one returns it even if
            // its status is EXPIRED or CANCELLED.
            intent.recipient?.let { return it }
            when (intent.status) {
                // Both EXECUTED and OPEN fall through to the expiry check and another poll.
                TransferIntentStatus.EXECUTED, TransferIntentStatus.OPEN -> {} // waiting for a recipient
                // A server-side expiry surfaces here as SessionExpired, whereas awaitCompletion
                // reports the same status as IntentExpired.
                TransferIntentStatus.EXPIRED -> throw TransferError.SessionExpired()
                TransferIntentStatus.CANCELLED -> throw TransferError.IntentNotFound()
            }
            // This expiry check applies even while the status is still OPEN, so the loop ends
            // without waiting for the server to mark the intent EXPIRED.
            if (intent.isExpired()) throw TransferError.SessionExpired()
            delay(pollIntervalMs)
        }
    }

    /** Attaches a recipient to an intent. */
    suspend fun attachRecipient(intentId: String, recipient: UserPreview): TransferIntent = mapErrors { api.attachRecipient(intentId, recipient.id) }

    /** The recipient joins a tap session by token. */
    suspend fun joinSession(token: String): TransferIntent = mapErrors { api.joinTapSession(token) }

    /** Executes an intent with the given authorization. */
    suspend fun execute(intentId: String, authorization: TransferAuthorization): Transfer = mapErrors { api.execute(intentId, authorization) }

    /**
     * Polls an intent until it settles, then fetches the finished transfer.
     */
    suspend fun awaitCompletion(intentId: String): Transfer {
        // Follows the same loop shape as awaitRecipient. Here the exit condition is a transfer id
        // rather than a recipient.
        while (true) {
            coroutineContext.ensureActive()
            val intent = mapErrors { api.intent(intentId) }
            // The finished transfer is fetched through transfer(), so errors from that second call
            // are mapped the same way.
            intent.transferId?.let { return transfer(it) }
            when (intent.status) {
                TransferIntentStatus.EXECUTED, TransferIntentStatus.OPEN -> {} // still pending
                TransferIntentStatus.EXPIRED -> throw TransferError.IntentExpired()
                TransferIntentStatus.CANCELLED -> throw TransferError.IntentNotFound()
            }
            // A client-side expiry while the intent is still OPEN or EXECUTED ends polling with
            // IntentExpired.
            if (intent.isExpired()) throw TransferError.IntentExpired()
            delay(pollIntervalMs)
        }
    }

    /** Cancels an intent. */
    suspend fun cancelIntent(id: String): Unit = mapErrors { api.cancelIntent(id) }

    // — Stock links —

    /** Creates the open intent behind a stock link. */
    suspend fun createLinkIntent(asset: Asset, amount: TransferAmount, message: String): TransferIntent = mapErrors {
        // No recipientID or requestCode is passed, leaving them at CreateIntentBody's defaults.
        // The message becomes the intent's memo.
        api.createIntent(
            CreateIntentBody(
                ticker = asset.ticker,
                amount = AmountBody(amount),
                method = TransferMethod.LINK.wire,
                memo = message,
            )
        )
    }

    /** Creates a link from an open intent. */
    suspend fun createStockLink(intentId: String, message: String, authorization: TransferAuthorization): StockLink = mapErrors { api.createLink(intentId, message, authorization) }

    /** Previews a link by code. */
    suspend fun stockLink(code: String): StockLink = mapErrors { api.link(code) }

    /** The caller's created links. */
    suspend fun stockLinks(): List<StockLink> = mapErrors { api.links() }

    /** Claims a link by code. */
    suspend fun claimStockLink(code: String): Transfer = mapErrors { api.claimLink(code) }

    /** Cancels a link by code. */
    suspend fun cancelStockLink(code: String): StockLink = mapErrors { api.cancelLink(code) }

    // — Stock requests —

    /** Creates a request for payment. */
    suspend fun createRequest(asset: Asset, amount: TransferAmount, note: String): StockRequest = mapErrors { api.createRequest(CreateRequestBody(asset.ticker, AmountBody(amount), note)) }

    /** Resolves a request code. */
    suspend fun request(code: String): StockRequest = mapErrors { api.request(code) }

    /**
     * Builds a payer-side intent from a resolved request, carrying its ticker, amount,
     * code and note.
     */
    suspend fun intentForRequest(request: StockRequest): TransferIntent = mapErrors {
        // The request's code goes into requestCode, and its note becomes the memo, so the new
        // intent carries the request it pays.
        api.createIntent(
            CreateIntentBody(
                ticker = request.asset.ticker,
                amount = AmountBody(request.amount),
                method = TransferMethod.REQUEST.wire,
                memo = request.note,
                requestCode = request.code,
            )
        )
    }

    // -- Error mapping --

    companion object {
        /**
         * Maps a data-source failure to a `TransferError`.
         *
         * `Unauthorized` passes through unchanged.
         */
        fun map(err: ApiException): Exception = when (err) {
            is ApiException.Unauthorized -> err
            is ApiException.Transport -> TransferError.NetworkUnavailable()
            is ApiException.Decoding, is ApiException.InvalidUrl -> {
                // Decoding and InvalidUrl failures both become Backend errors. This fallback text
                // is used when the exception has no message.
                TransferError.Backend(err.message ?: "Unexpected response.")
            }
            is ApiException.Server -> mapServer(err)
        }

        /**
         * Known codes map to dedicated errors, and any other code becomes Backend. For several
         * branches serverMessage is preferred, with the raw code as the fallback text.
         */
        private fun mapServer(err: ApiException.Server): Exception {
            val message = err.serverMessage
            return when (err.code) {
                "RECIPIENT_NOT_FOUND" -> TransferError.RecipientNotFound("")
                "CANNOT_SEND_TO_SELF" -> TransferError.CannotSendToSelf()
                "ASSET_UNKNOWN" -> TransferError.AssetRequired()
                "INTENT_NOT_FOUND" -> TransferError.IntentNotFound()
                "INTENT_EXPIRED" -> TransferError.IntentExpired()
                "AMOUNT_INVALID" -> TransferError.InvalidAmount()
                "AMOUNT_TOO_LARGE" -> TransferError.AmountTooLarge(TransferLimits.maximumUsd)
                "AMOUNT_TOO_SMALL" -> TransferError.AmountTooSmall(TransferLimits.minimumUsd)
                "INSUFFICIENT_HOLDINGS" -> {
                    // detail is expected as "available|requested". For example, "2.5|4" gives
                    // available 2.5 and requested 4. A missing detail, any split into other than
                    // two parts, or an unparsable number yields zero for that value. The ticker is
                    // left empty because the code carries none.
                    val parts = (err.detail ?: "").split("|")
                    TransferError.InsufficientHoldings(
                        ticker = "",
                        available = if (parts.size == 2) parseDecimal(parts[0]) ?: BigDecimal.ZERO else BigDecimal.ZERO,
                        requested = if (parts.size == 2) parseDecimal(parts[1]) ?: BigDecimal.ZERO else BigDecimal.ZERO,
                    )
                }
                "SESSION_NOT_FOUND", "SESSION_TAKEN" -> TransferError.SessionNotFound()
                "SESSION_EXPIRED" -> TransferError.SessionExpired()
                "DEVICE_KEY_INVALID", "SIGNATURE_INVALID", "DEVICE_KEY_UNKNOWN" ->
                    TransferError.AuthorizationRejected(message ?: err.code)
                "PRICE_UNAVAILABLE", "MARKET_DATA_UNAVAILABLE" -> TransferError.Backend(message ?: "Live pricing is unavailable right now.")

                // Stock links.
                "LINK_NOT_FOUND" -> TransferError.LinkNotFound()
                "LINK_EXPIRED" -> TransferError.LinkExpired()
                "LINK_ALREADY_CLAIMED" -> TransferError.LinkAlreadyClaimed()
                "LINK_OWNED_BY_SELF" -> TransferError.LinkOwnedBySelf()
                "ATTESTATION_INVALID", "LEDGER_NOT_BOOTSTRAPPED", "DB_ERROR" ->
                    TransferError.SettlementFailed(message ?: err.code)

                // Stock requests.
                "REQUEST_NOT_FOUND" -> TransferError.RequestNotFound()
                "REQUEST_EXPIRED" -> TransferError.RequestExpired()
                "REQUEST_ALREADY_PAID" -> TransferError.RequestAlreadyPaid()
                "REQUEST_OWNED_BY_SELF" -> TransferError.RequestOwnedBySelf()

                else -> TransferError.Backend(message ?: err.code)
            }
        }
    }
}

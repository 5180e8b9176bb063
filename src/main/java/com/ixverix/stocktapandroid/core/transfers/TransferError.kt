/*
 * Models each way a transfer, request or StockLink can fail as a subclass of one sealed exception,
 * so callers can match on the exact case while the base class carries the shown message, an
 * optional recovery hint and a retry flag. Every case builds its text at construction, and a few
 * fill in a handle, amount, ticker or reason passed in. Only the session and intent expiry cases,
 * plus the authorization, settlement, network and backend failures, set isRetryable; the rest keep
 * the false default.
 */
package com.ixverix.stocktapandroid.core.transfers

import com.ixverix.stocktapandroid.core.util.MoneyFormatter
import java.math.BigDecimal

/**
 * Typed transfer failures, each with a user-facing message, an optional
 * recovery hint and whether retrying makes sense.
 */
sealed class TransferError(
    message: String,
    val recovery: String? = null,
    val isRetryable: Boolean = false,
) : Exception(message) {

    class SessionNotFound : TransferError(
        "This tap session doesn't exist or was already used.",
        recovery = "Ask the sender to start a new tap.",
    )

    class SessionExpired : TransferError(
        "The tap session timed out.",
        recovery = "Start the tap again — it only takes a moment.",
        isRetryable = true,
    )

    class IntentNotFound : TransferError("This transfer no longer exists.")
    class IntentExpired : TransferError(
        "This transfer expired before it was confirmed.",
        recovery = "Start the tap again — it only takes a moment.",
        isRetryable = true,
    )

    class RecipientNotFound(handle: String) : TransferError(
        if (handle.isEmpty()) "We couldn't find that person." else "We couldn't find @$handle.",
    )

    class CannotSendToSelf : TransferError("You can't send stock to yourself.")

    class AssetRequired : TransferError("Choose a stock to continue.")
    class InvalidAmount : TransferError("Enter an amount to continue.")

    /**
     * The minimum only builds the message and is not kept as a property, so callers cannot read it
     * back from the error.
     */
    class AmountTooSmall(minimum: BigDecimal) : TransferError(
        "Sends start at ${MoneyFormatter.usdCompact(minimum)}.",
    )

    class AmountTooLarge(maximum: BigDecimal) : TransferError(
        "Sends are limited to ${MoneyFormatter.usdCompact(maximum)} per transfer.",
    )

    /**
     * An empty ticker makes the sentence use the word "shares" as the unit; the amounts are
     * written into the message only and are not stored on the instance.
     */
    class InsufficientHoldings(
        ticker: String,
        available: BigDecimal,
        requested: BigDecimal,
    ) : TransferError(
        if (ticker.isEmpty())
            "You have ${MoneyFormatter.shares(available)} shares, but this send needs ${MoneyFormatter.shares(requested)}."
        else
            "You have ${MoneyFormatter.shares(available)} $ticker, but this send needs ${MoneyFormatter.shares(requested)}.",
        recovery = "Lower the amount or pick another stock.",
    )

    /**
     * The reason is appended verbatim after the colon, and this case has no recovery hint even
     * though it is retryable.
     */
    class AuthorizationRejected(reason: String) : TransferError("Authorization failed: $reason", isRetryable = true)

    class SettlementFailed(reason: String) : TransferError(
        "The transfer couldn't be settled: $reason",
        recovery = "Nothing left your account. Try again in a moment.",
        isRetryable = true,
    )

    class RequestNotFound : TransferError("This request doesn't exist.")
    class RequestExpired : TransferError("This request has expired.")
    class RequestAlreadyPaid : TransferError("This request was already paid.")
    class RequestOwnedBySelf : TransferError("This is your own request.")

    class LinkNotFound : TransferError("This StockLink doesn't exist.")
    class LinkExpired : TransferError("This StockLink has expired.")
    class LinkAlreadyClaimed : TransferError("This StockLink was already claimed.")
    class LinkOwnedBySelf : TransferError("You created this StockLink, so you can't claim it.")

    class NetworkUnavailable : TransferError(
        "You're offline. Check your connection and try again.",
        recovery = "Your holdings are safe. Nothing was sent.",
        isRetryable = true,
    )

    /**
     * The detail string becomes the whole message unchanged, with no prefix and no recovery hint.
     */
    class Backend(detail: String) : TransferError(detail, isRetryable = true)
}

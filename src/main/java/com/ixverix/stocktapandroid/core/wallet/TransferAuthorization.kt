package com.ixverix.stocktapandroid.core.wallet

import com.ixverix.stocktapandroid.core.util.DateFormatting
import com.ixverix.stocktapandroid.core.util.plain
import com.ixverix.stocktapandroid.model.TransferIntent
import com.ixverix.stocktapandroid.model.UserPreview
import java.time.Instant

/**
 * The authorization for one transfer. [payload] is the canonical, pipe-delimited
 * string built by [canonicalPayload]; [payloadDigest] and [signature] belong to it.
 */
data class TransferAuthorization(
  val intentId: String,
  val deviceKeyFingerprint: String,
  val payload: String,
  val payloadDigest: String,
  val signature: String,
  val signedAt: Instant,
  val biometricVerified: Boolean,
) {
  /** The ISO-8601 signed-at timestamp carried inside the canonical payload. */
  val signedAtText: String get() = payload.substringAfterLast('|')

  /**
   * Field order and the version tag define the signed bytes; any change breaks existing digests
   * and signatures.
   */
  companion object {
    /** Canonical payload: version tag, intent, sender and recipient ids, ticker,
     *  shares, quoted price and signing time, joined with '|'. */
    fun canonicalPayload(intent: TransferIntent, recipient: UserPreview, signedAt: Instant): String =
      listOf(
        "stocktap.transfer.v1",
        intent.id, intent.sender.id, recipient.id, intent.asset.ticker,
        intent.shares.plain(), intent.quotedPrice.plain(),
        DateFormatting.isoTimestamp(signedAt),
      ).joinToString("|")
  }
}

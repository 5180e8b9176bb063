package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.core.util.DateFormatting
import com.ixverix.stocktapandroid.core.util.parseDecimal
import java.math.BigDecimal
import java.time.Instant

/**
 * Decoding helpers shared by the endpoint models. Numbers arrive as decimal strings and are
 * parsed to [BigDecimal] here.
 */

/** Parse a non-optional decimal, failing loudly on an unparseable value. */
internal fun decimal(text: String, field: String): BigDecimal =
    parseDecimal(text) ?: throw ApiException.Decoding("Unexpected number for $field: $text")

/** Parse an optional decimal, treating null and the empty string as absent. */
internal fun optionalDecimal(text: String?): BigDecimal? =
    if (text.isNullOrEmpty()) null else parseDecimal(text)

/** Parse a non-optional server timestamp, failing loudly on an unparseable value. */
internal fun instant(text: String, field: String): Instant =
    DateFormatting.parseInstant(text)
        ?: throw ApiException.Decoding("Unexpected date for $field: $text")

/** Parse an optional server timestamp. */
internal fun optionalInstant(text: String?): Instant? = DateFormatting.parseInstant(text)

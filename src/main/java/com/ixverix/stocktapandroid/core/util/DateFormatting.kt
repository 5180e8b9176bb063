/*
 * Converts between Instants and text: parseInstant reads incoming timestamps, isoTimestamp writes
 * the fixed UTC form, and the other helpers render labels in the device's default zone using
 * US-locale patterns. The formatters are shared immutable DateTimeFormatter instances, so
 * concurrent calls need no locking.
 */
package com.ixverix.stocktapandroid.core.util

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Timestamps are written as ISO8601 with seconds precision and a Z suffix. */
object DateFormatting {

    /**
     * Instant has no calendar fields of its own, so withZone(UTC) is what lets this formatter
     * format one; the 'Z' is a literal that always matches that zone.
     */
    private val isoSeconds = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .withZone(ZoneOffset.UTC)

    private val timeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    private val dayFormatter = DateTimeFormatter.ofPattern("EEEE, MMM d", Locale.US)
    private val shortDateFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    private val fullFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a", Locale.US)

    /** Parses an ISO8601 date, tolerant of fractional seconds or offsets. */
    fun parseInstant(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        return try {
            Instant.parse(text)
        } catch (e: DateTimeParseException) {
            // When Instant.parse rejects the text, it is retried as an offset date-time such as
            // one ending in +02:00; if both fail, the result is null instead of an exception.
            try {
                OffsetDateTime.parse(text).toInstant()
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }

    /**
     * Sub-second digits are dropped, not rounded, so 12:00:05.9 becomes 12:00:05Z.
     */
    fun isoTimestamp(instant: Instant): String =
        isoSeconds.format(instant.truncatedTo(ChronoUnit.SECONDS))

    fun time(instant: Instant): String =
        timeFormatter.format(instant.atZone(ZoneId.systemDefault()))

    fun shortDate(instant: Instant): String =
        shortDateFormatter.format(instant.atZone(ZoneId.systemDefault()))

    fun full(instant: Instant): String =
        fullFormatter.format(instant.atZone(ZoneId.systemDefault()))

    fun dayLabel(instant: Instant): String {
        val date = instant.atZone(ZoneId.systemDefault()).toLocalDate()
        // LocalDate.now() also uses the system default zone, so both sides agree; any other date,
        // including a future one, gets the weekday format.
        val today = LocalDate.now()
        return when (date) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> dayFormatter.format(date)
        }
    }

    fun localDate(instant: Instant): LocalDate =
        instant.atZone(ZoneId.systemDefault()).toLocalDate()

    /** "12 s" / "4 min" / "4:30" style countdown. */
    fun countdown(until: Instant, now: Instant = Instant.now()): String {
        // Fractions of a second are ignored. For example, 270 s shows "4:30", 240 s shows "4 min"
        // and 59 s shows "59 s". Hours are not split out, so 3700 s shows "61:40".
        val totalSeconds = Duration.between(now, until).seconds
        if (totalSeconds <= 0) return "expired"
        if (totalSeconds < 60) return "$totalSeconds s"
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return if (seconds == 0L) "$minutes min" else String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

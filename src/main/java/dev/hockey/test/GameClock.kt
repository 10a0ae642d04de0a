/*
 * Builds the pre-game countdown text and the footer showing the last update time and version.
 */
package dev.hockey.test

import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object GameClock {
    fun countdown(start: String?, now: Instant): String {
        // A null or unparseable start time gives an empty string, as does a start that has already
        // passed.
        val kickoff = start?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }
            ?: return ""
        val remaining = Duration.between(now, kickoff)
        if (remaining.isZero || remaining.isNegative) return ""
        fun unit(value: Long, name: String) = "$value $name${if (value == 1L) "" else "s"}"

        // Round the remaining time up to whole minutes
        val minutes = remaining.seconds / 60 + if (remaining.seconds % 60 == 0L && remaining.nano == 0) 0L else 1L
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        // Zero parts are dropped, so 60 minutes reads "Game starts in 1 hour".
        val parts = listOfNotNull(
            hours.takeIf { it > 0 }?.let { unit(it, "hour") },
            remainingMinutes.takeIf { it > 0 }?.let { unit(it, "minute") }
        )
        return "Game starts in ${parts.joinToString(" ")}"
    }

    /**
     * A null update time shows a dash, and any other time is formatted like "9:05 PM".
     */
    fun footer(updated: LocalTime?, version: String): String {
        val formatted = updated
            ?.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
            ?: "—"
        return "Last updated $formatted · v$version"
    }
}

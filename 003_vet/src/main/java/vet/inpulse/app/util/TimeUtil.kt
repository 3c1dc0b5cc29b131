package vet.inpulse.app.util

import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime

fun formatTime(
    isoDate: String,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    // Throws if the string is not a valid ISO instant.
    val instant = Instant.parse(isoDate)
    return formatTime(instant, timeZone)
}

fun formatTime(
    instant: Instant,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    // Hours and minutes are zero-padded to two digits, e.g. 9:05 prints "09:05".
    val local = instant.toLocalDateTime(timeZone)
    val hours = local.hour.toString().padStart(2, '0')
    val minutes = local.minute.toString().padStart(2, '0')
    return "$hours:$minutes"
}

/**
 * Converts a [Duration] to a human-readable string, formatted specifically as:
 * ...h ...m ...s
 */
fun Duration.toReadableString(): String {
    // Whole hours are not wrapped into days, so 26 hours prints "26h".
    val hours = inWholeHours
    val mins = toComponents { _, minutes, _, _ -> minutes }
    val secs = toComponents { _, _, seconds, _ -> seconds }
    val nanos = toComponents { _, _, _, nanoseconds -> nanoseconds }
    return buildString {
        if (hours > 0) append("${hours}h ")
        if (mins > 0) append("${mins}m ")
        // Seconds are shown only for durations under one hour; e.g. 1h 5m 30s prints "1h 5m ". A
        // zero or sub-second duration gives an empty string.
        if (hours == 0L && secs > 0) {
            append("${secs}s")
        }
    }
}

/**
 * Generate a default date format used for generating local file names. Format YYYY_01_02
 */
val LOCAL_DATE_FORMAT_WITH_UNDERSCORE: DateTimeFormat<DateTimeComponents> by lazy {
    // Used for file names, so it avoids characters such as ':' and '/'; e.g. "2024_01_02".
    DateTimeComponents.Format {
        year()
        char('_')
        monthNumber()
        char('_')
        day()
    }
}

/**
 * Generate a default time format used for displaying the local time 01 35 12. Only HH MM SS
 */
val LOCAL_TIME_FORMAT_WITH_SPACE: DateTimeFormat<DateTimeComponents> by lazy {
    // Spaces rather than colons keep the output usable in file names, e.g. "01 35 12".
    DateTimeComponents.Format {
        hour()
        char(' ')
        minute()
        char(' ')
        second()
    }
}

/*
 * Turns epoch-millisecond values into local wall-clock text and day-level periods, first
 * converting each value to a local date-time in the given time zone or the system one. Time text
 * comes from two fixed hour:minute patterns, and date text from the localized LocalDate.format.
 * The ULTRA_SHORT style is the SHORT localized date with a four-digit third slash-separated part
 * cut to two digits.
 */
package vet.inpulse.shared.utils

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.periodUntil
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import vet.inpulse.shared.models.Locale

/**
 * Each read builds a new formatter, and hour and minute are two-digit, so five past two in the
 * afternoon comes out as "14:05".
 */
private val shortAmPmFormat: DateTimeFormat<LocalTime>
    get() = LocalTime.Format { hour(); char(':'); minute() }

private val mediumAmPmFormat: DateTimeFormat<LocalTime>
    get() = LocalTime.Format { hour(); char(':'); minute(); char(':'); second() }

@OptIn(ExperimentalTime::class)
fun Long.formatAsTime(timeZone: TimeZone = TimeZone.currentSystemDefault(), withSeconds: Boolean = false): String {
    val dateTime = Instant.fromEpochMilliseconds(this).toLocalDateTime(timeZone)
    return if (withSeconds) {
        mediumAmPmFormat.format(dateTime.time)
    } else {
        shortAmPmFormat.format(dateTime.time)
    }
}

@OptIn(ExperimentalTime::class)
fun Long.formatAsDate(
    locale: Locale = Locale.default,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
    formatStyle: DateTimeFormatStyle = DateTimeFormatStyle.SHORT
): String {
    val dateTime = Instant.fromEpochMilliseconds(this).toLocalDateTime(timeZone)
    val formatted = dateTime.date.format(locale, formatStyle)
    return if (formatStyle == DateTimeFormatStyle.ULTRA_SHORT) shortenYearIfNeeded(formatted) else formatted
}

@OptIn(ExperimentalTime::class)
fun getPeriodBetween(start: Long, end: Long): YearMonthDay {
    val dateStart = Instant.fromEpochMilliseconds(start).toLocalDateTime(TimeZone.currentSystemDefault()).date
    val dateEnd = Instant.fromEpochMilliseconds(end).toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Only the local calendar dates count, so two instants on the same local day give an all-zero
    // period whatever their times.
    return dateStart.periodUntil(dateEnd).let { YearMonthDay(it.years, it.months, it.days) }
}

private fun shortenYearIfNeeded(formatted: String): String {
    val parts = formatted.split("/")

    // Text with fewer than three slash-separated parts is returned unchanged; "3/14/2024" becomes
    // "3/14/24".
    if (parts.size >= 3) {
        val year = parts[2]
        if (year.length == 4) {
            return formatted.replace(year, year.takeLast(2))
        }
    }

    return formatted
}

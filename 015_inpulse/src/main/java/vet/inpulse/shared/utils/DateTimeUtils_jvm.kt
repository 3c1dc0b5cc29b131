/*
 * Supplies JVM date helpers built on java.time formatting and on java.util.Calendar in the default
 * time zone. Calendar fields are read through extension properties that keep Calendar's zero-based
 * month, while the epoch-day and month-length math shifts it to one-based. getTimeBasedOnReference
 * and plusMonths build their results on fresh calendars and rebuild them with setFields. setFields
 * clears the instant before writing fields, so milliseconds come out as zero.
 */
package vet.inpulse.shared.utils

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import kotlin.ranges.coerceAtMost
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import vet.inpulse.shared.models.Locale

fun LocalDate.format(locale: Locale, style: DateTimeFormatStyle): String {
    val formatter = DateTimeFormatter.ofLocalizedDate(style.toJava())
        .withLocale(locale.jvmLocale)
    return this.toJavaLocalDate().format(formatter)
}

private fun DateTimeFormatStyle.toJava() = when (this) {
    // ULTRA_SHORT has no java.time counterpart and is formatted as SHORT here; formatAsDate
    // shortens the year afterwards.
    DateTimeFormatStyle.ULTRA_SHORT -> FormatStyle.SHORT
    DateTimeFormatStyle.SHORT -> FormatStyle.SHORT
    DateTimeFormatStyle.MEDIUM -> FormatStyle.MEDIUM
    DateTimeFormatStyle.LONG -> FormatStyle.LONG
    DateTimeFormatStyle.FULL -> FormatStyle.FULL
}

internal const val DAYS_PER_CYCLE = 146097
/**
 * Days from 0000-01-01 to 1970-01-01 are five 400-year cycles less the 30 years 1970–1999 with
 * their 7 leap days, giving 719528.
 */
internal const val DAYS_0000_TO_1970 = DAYS_PER_CYCLE * 5L - (30L * 365 + 7)
/**
 * A 30-day month; ms12Hours is half of msInDay and is the cutoff used by getTimeBasedOnReference.
 */
const val msInMonth = 2592000000L
const val msInDay = 86400000L
const val ms12Hours = 43200000L

val Calendar.msSinceEpoch get() = this.timeInMillis
val Calendar.year get() = this.get(Calendar.YEAR)
/**
 * Zero-based, as in Calendar, so January is 0.
 */
val Calendar.month get() = this.get(Calendar.MONTH)
val Calendar.day get() = this.get(Calendar.DAY_OF_MONTH)
val Calendar.hour get() = this.get(Calendar.HOUR_OF_DAY)
val Calendar.minute get() = this.get(Calendar.MINUTE)
val Calendar.second get() = this.get(Calendar.SECOND)
val Calendar.millisecond get() = this.get(Calendar.MILLISECOND)

/**
 * The month in the result is Calendar's zero-based month, so it can be passed straight back to
 * setFields.
 */
val Calendar.yearMonthDay: YearMonthDay
    get() {
        val year = this.get(Calendar.YEAR)
        val month = this.get(Calendar.MONTH)
        val day = this.get(Calendar.DAY_OF_MONTH)
        return YearMonthDay(year, month, day)
    }

val Calendar.hoursMinutesSeconds: HoursMinutesSeconds
    get() {
        val hours = this.get(Calendar.HOUR_OF_DAY)
        val minutes = this.get(Calendar.MINUTE)
        val seconds = this.get(Calendar.SECOND)
        return HoursMinutesSeconds(hours, minutes, seconds)
    }


/**
 * Uses the default time zone and locale, so the fields read later depend on device settings.
 */
internal fun Long.toCalendar()= Calendar.getInstance().also {
    it.timeInMillis = this
}

internal fun Calendar.setFields(
    year: Int = 1970,
    month: Int = 0,
    dayOfMonth: Int = 0,
    hours: Int = 0,
    minutes: Int = 0,
    seconds: Int = 0
) {
    timeInMillis = 0
    set(Calendar.YEAR, year)
    set(Calendar.MONTH, month)
    set(Calendar.DAY_OF_MONTH, dayOfMonth)
    set(Calendar.HOUR_OF_DAY, hours)
    set(Calendar.MINUTE, minutes)
    set(Calendar.SECOND, seconds)
}

/**
 * Counts months since year 0 with zero-based months, so March 2024 is 2024*12+2 = 24290;
 * plusMonths adds to this count.
 */
val Calendar.prolepticMonth: Long
    get() = (year * 12L) + month

fun isLeapYear(year: Long): Boolean {
    // Testing the two low bits checks divisibility by 4, which also holds for negative years;
    // centuries count only when divisible by 400, so 1900 is not leap and 2000 is.
    return ((year and 3) == 0L) && ((year % 100) != 0L || (year % 400) == 0L)
}

fun Calendar.isLeapYear(): Boolean {
    return isLeapYear(get(Calendar.YEAR).toLong())
}

fun Calendar.toEpochDay(): Long {
    val y = this.year
    val m = month + 1

    var total = 0L
    total += 365 * y
    if (y >= 0) {
        // Adds the leap days before year y; for 1970 that is 493 - 20 + 5 = 478.
        total += (y + 3) / 4 - (y + 99) / 100 + (y + 399) / 400
    } else {
        total -= y / -4 - y / -100 + y / -400
    }
    // This month arithmetic assumes a one-based month, so Calendar's zero-based month is shifted
    // by one above.
    total += (367 * m - 362) / 12
    total += this.day - 1
    if (m > 2) {
        total--
        if (!isLeapYear()) {
            total--
        }
    }
    // For 1970-01-01 the total is 719050 + 478 + 0 + 0 = 719528, and subtracting DAYS_0000_TO_1970
    // gives 0.
    return total - DAYS_0000_TO_1970
}

fun Calendar.lengthOfMonth(): Int {
    return when (this.month + 1) {
        2 -> if (isLeapYear()) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
}

/**
 * Places the time of day of time on whichever day keeps it within 12 hours of reference. With
 * reference at 23:00 and time at 01:00, 01:00 on the same day is 22 hours earlier, below -12
 * hours, so one day is added and the result is 01:00 the next day.
 */
fun getTimeBasedOnReference(reference: Long, time: Long): Long {
    /*
    given an epochms we want to convert it to same time of another day
    */

    val ref: Calendar = reference.toCalendar()
    val (yRef, mRef, dRef) = ref.yearMonthDay

    val timeAsCalendar: Calendar = time.toCalendar()
    val (hTime, mTime, sTime) = timeAsCalendar.hoursMinutesSeconds

    // time.toCalendar() only supplies a Calendar; setFields wipes it and writes the reference date
    // with the hours, minutes and seconds of time.
    val tOnDayOfRef = time.toCalendar().apply { setFields(yRef, mRef, dRef, hTime, mTime, sTime) }
    val diff = tOnDayOfRef.msSinceEpoch - ref.msSinceEpoch
    return when {
        diff < -ms12Hours -> tOnDayOfRef.msSinceEpoch + msInDay
        diff > ms12Hours -> tOnDayOfRef.msSinceEpoch - msInDay
        else -> tOnDayOfRef.msSinceEpoch
    }
}

fun Calendar.plusMonths(monthsToAdd: Long): Calendar {
    // Zero returns this same instance with its time kept, while any other amount gives a new
    // Calendar at midnight.
    if (monthsToAdd == 0L) {
        return this
    }
    val monthCount = prolepticMonth
    val calcMonths = monthCount + monthsToAdd
    val newYear = floorDiv(calcMonths, 12L)
    // January 31, 2023 plus 1 gives 24276 + 1 = 24277, which is year 2023 and month 1 (February),
    // and the day 31 is clamped to 28.
    val newMonth = floorMod(calcMonths, 12)
    return resolvePreviousValid(newYear.toInt(), newMonth, day)
}

/**
 * Rounds toward negative infinity, so -1 / 12 gives -1, and with floorMod's 11 month -1 becomes
 * December of year -1.
 */
private fun floorDiv(a: Long, b: Long): Long = if (a >= 0) a / b else (a + 1) / b - 1
private fun floorMod(a: Long, b: Int): Int = ((a % b + b) % b).toInt()
    /**
     * Clamps the day to the last day of the target month, such as 31 to 30 in April; 31-day months
     * keep the day as given.
     */
    private fun resolvePreviousValid(year: Int, month: Int, day: Int): Calendar {
        val d = when (month + 1) {
            2 -> day.coerceAtMost(if (isLeapYear(year.toLong())) 29 else 28)
            4, 6, 9, 11 -> day.coerceAtMost(30)
            else -> day
        }
        return Calendar.getInstance().apply { setFields(year, month, d) }
    }

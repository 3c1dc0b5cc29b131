/*
 * String helpers that compare and search text without regard to accents or case, parse UUIDs
 * leniently, and format numbers with a fixed or automatic count of decimals.
 */
package vet.inpulse.shared.utils

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.uuid.Uuid
import vet.inpulse.shared.models.fromString

val notAsciiRegex = "[^\\p{ASCII}]".toRegex() // Regex with a compiled pattern

/**
 * Removes every non-ASCII character from the nfdNormalize result, then lowercases it.
 */
fun String.normalize(): String =
    nfdNormalize().replace(notAsciiRegex, "").lowercase()

infix fun String.compareNormalized(other: String): Int =
    String.CASE_INSENSITIVE_ORDER.compare(this.normalize(), other.normalize())

fun String.containsNormalized(other: String): Boolean =
    this.normalize().contains(other.normalize())

fun String?.isUuid(): Boolean = this.toUuidOrNull() != null

/**
 * Any parse failure becomes null, as does a null receiver.
 */
fun String?.toUuidOrNull(): Uuid? = try {
    this?.toUuid()
} catch(ignored: Exception) {
    null
}

fun String.toUuid() = Uuid.fromString(this)

/**
 * A null or blank query always matches, even for an empty list.
 */
fun Iterable<String>.containsNormalized(other: String?): Boolean =
    other.isNullOrBlank() || any { it.containsNormalized(other) }

/**
 * Escaping every non-alphanumeric character makes the keyword match literally, not as a regex.
 */
fun String.segmentText(keyword: String): List<IntRange> {
    val keywordRegex = keyword.normalize()
        .map { if (it.isLetterOrDigit()) it.toString() else "\\${it}" } // Escape special characters
        .joinToString("")
        .toRegex()
    // The ranges index into the normalized text, not the receiver.
    return keywordRegex.findAll(normalize()).map { it.range }.toList()
}

fun Float.toString(precision: Int): String = this.toDouble().toString(precision)

fun Double.toString(precision: Int): String {
    // For 0.05 at precision 2, this scales to 5, the loop pads it to "005", and the dot goes
    // before the last two digits, giving "0.05".
    val leftShifted = round(abs(this) * 10.0.pow(precision)).toInt()
    val s = StringBuilder(leftShifted.toString())
    for (x in 1..(precision + 1 - s.length)) s.insert(0, "0")
    if (precision != 0)
        s.insert(s.lastIndex - (precision - 1), '.')
    if (this < 0)
        s.insert(0, '-')
    return s.toString()
}

/**
 * For 12.5 with the default of 3, log10 truncates to 1, so two decimals give "12.50", which is
 * trimmed to "12.5".
 */
fun Float.toStringAutoPrecision(maxPrecision: Int = 3): String =
    toString((maxPrecision - log10(this).toInt()).coerceAtLeast(0)).let { if (it.contains('.')) it.trimEnd('0').trimEnd('.') else it }

package vet.inpulse.app.shared.utils

import kotlin.math.pow
import kotlin.math.roundToInt

import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.shared.utils.toString

/**
 * Formats a `Float?` as a string value or returns a dash if the value is null.
 *
 * @param precision The number of decimal places to include in the formatted string. Defaults to 1.
 * @return A `String` representation of the `Float` value with the specified precision,
 *         or a dash (`-`) if the value is null.
 */
fun Float?.formatAsStringOrDashIfNull(
    precision: Int = 1,
    suffix: String = "",
): String {
    // NaN and infinite values also render as a dash, so a failed calculation never shows as "NaN"
    // or "Infinity".
    return if (this == null || this.isNaN() || this.isInfinite()) "-" else "${this.toString(precision)}$suffix"
}

/**
 * Formats an `Int?` as a string value or returns a dash if the value is null.
 *
 * @return A `String` representation of the `Integer` value, or a dash (`-`) if the value is null.
 */
fun Int?.formatAsStringOrDashIfNull(): String = this?.toString() ?: "-"

fun Float?.formatAsStringOrDashIfNullOrZero(
    precision: Int = 1,
    suffix: String = "",
): String {
    // Negative values count as missing here too, not only zero, so any reading at or below 0
    // renders as a dash.
    return if (this == null || this.isNaN() || this.isInfinite() || this <= 0f) "-" else "${this.toString(precision)}$suffix"
}

fun Int?.formatAsStringOrDashIfNullOrZero(): String {
    return if (this == null || this == 0) "-" else this.toString()
}

fun TemperatureUnit.displayLabel(): String = when (this) {
    TemperatureUnit.CELSIUS -> "°C"
    TemperatureUnit.FAHRENHEIT -> "°F"
}

fun resolveUseFahrenheit(unit: TemperatureUnit) = when (unit) {
    TemperatureUnit.CELSIUS -> false
    TemperatureUnit.FAHRENHEIT -> true
}

/**
 * Rounds half away from zero via roundToInt, e.g. 2.345 with precision 2 gives 234.5 -> 235 ->
 * 2.35; large values can saturate at Int bounds.
 */
fun Float.rounded(precision: Int): Float {
    val factor = 10f.pow(precision)
    return (this * factor).roundToInt() / factor
}

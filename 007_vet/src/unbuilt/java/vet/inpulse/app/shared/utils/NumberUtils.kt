/*
 * Formats nullable Floats and Ints as display text, returning a dash when a value is missing or
 * unusable, and rounds Floats to a given number of decimal places.
 */
package vet.inpulse.app.shared.utils

import vet.inpulse.shared.utils.toString
import kotlin.math.pow
import kotlin.math.roundToInt

fun Float?.formatAsStringOrDashIfNullOrZero(precision: Int = 1, suffix: String = ""): String {
    // NaN, infinities, zero and negative values all print as a dash.
    return if (this != null && !this.isNaN() && !this.isInfinite() && this > 0f) {
        "${this.toString(precision)}${suffix}"
    } else {
        "-"
    }
}

fun Float?.formatAsStringOrDashIfNull(precision: Int = 1, suffix: String = ""): String {
    return if (this != null && !this.isNaN() && !this.isInfinite()) {
        "${this.toString(precision)}${suffix}"
    } else {
        "-"
    }
}

fun Int?.formatAsStringOrDashIfNullOrZero(): String {
    return if (this != null && this != 0) {
        "${this}"
    } else {
        "-"
    }
}

fun Int?.formatAsStringOrDashIfNull(): String {
    return this?.toString() ?: "-"
}

fun Float.rounded(precision: Int): Float {
    val realPrecision = 10.0.pow(precision).toFloat()
    // For example, 1.26f at precision 1 scales to 12.6, rounds to 13, then divides back to 1.3f.
    return ((this * realPrecision).roundToInt()) / realPrecision
}

/*
 * Normalises the fractional-second part of the wrapped text to exactly numDigits digits,
 * truncating it or padding it with zeros.
 */
package vet.inpulse.shared.log

internal fun LocalDateTimeAsISO8601.withSameNumberOfDigitsForMs(
    numDigits: Int = 3
): String {
    fun String.withTrailingZeros(numZeros: Int): String = buildString {
        append(this@withTrailingZeros)
        repeat(numZeros) { append("0") }
    }

    val splitted = value.split(".")
    // Example with 3 digits: 05.1 becomes 05.100, 05.123456 becomes 05.123, and text without a dot
    // gains .000.
    val times = splitted.getOrNull(1)?.let {
        val takeRes = it.take(numDigits)
        takeRes.length.let { length ->
            if (length < numDigits)
                takeRes.withTrailingZeros(numDigits - length)
            else takeRes
        }
    } ?: "".withTrailingZeros(numDigits)
    return splitted.first() + "." + times
}

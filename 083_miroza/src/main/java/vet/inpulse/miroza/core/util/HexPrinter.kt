package vet.inpulse.miroza.core.util

/**
 * Get the pre-generated table of hex strings from byte values 0-255.
 */
val hexTable: Array<String> by lazy {
    val hexLetters = charArrayOf(
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'
    )
    Array(256) { i ->
        val high = i and 0xF0 shr 4
        val low = i and 0x0F
        buildString(2) {
            append(hexLetters[high])
            append(hexLetters[low])
        }
    }
}

/**
 * Convert a given byte into its hex string representation, eg. 0x11 -> "11"
 *
 * @param byte byte to convert
 * @return hex string of given byte
 */
fun getHex(byte: Byte): String {
    // Masking maps negative bytes into 0..255, so -1 becomes 255 and indexes "FF" instead of
    // throwing.
    val b = byte.toInt() and 0xFF
    return hexTable[b]
}

/**
 * Convert the byte as its hex string representation, eg. 0x11 -> "11"
 *
 * @receiver byte to convert
 * @return hex string of given byte
 */
fun Byte.toHex(): String = getHex(this)

/**
 * Return a hex string representation of the given array of bytes.
 * Output would look like:
 * ```
 * [11 22 33 ...]
 * ```
 *
 * @param data array of bytes to print
 * @param offset offset to start printing from
 * @param length length to print
 * @return string of the hex byte array, in brackets
 */
fun printHex(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): String {
    // Capacity is the two brackets plus two digits and a space per byte; the last byte keeps its
    // trailing space before ']'.
    return buildString(2 + 3 * length) {
        append('[')
        // No bounds are checked here; a range past the array end throws from data[i].
        for (i in offset until (offset + length)) {
            append(getHex(data[i]))
            append(' ')
        }
        append(']')
    }
}

/**
 * Return a hex string representation of the given array of bytes, see [printHex].
 *
 * @receiver array of bytes to print
 * @param offset offset to start printing from
 * @param length length to print
 * @return string of the hex byte array, in brackets
 */
fun ByteArray.printAsHex(offset: Int = 0, length: Int = this.size - offset): String {
    // The default length runs from the offset to the end of the array.
    return printHex(this, offset, length)
}

/**
 * Print the Integer value as a hex number, prepended by "0x", eg. 8194 -> 0x2002.
 *
 * @receiver Integer value to print
 * @return hex string, prefixed by "0x"
 */
fun Int.toHexString() = buildString {
    append("0x")
    with(this@toHexString.toHexString(HexFormat.UpperCase)) {
        // Pads to at least four digits: 0x2A becomes "0x002A", while 0x12345 stays five digits.
        repeat(4 - length) { append(0) }
        append(this)
    }
}

/**
 * Returns 1 for zero or negative input; the doubling overflows for values above 2^30.
 */
fun nextPowerOfTwo(value: Int): Int {
    var powerOfTwo = 1
    while (powerOfTwo < value) {
        powerOfTwo *= 2
    }
    return powerOfTwo
}

/**
 * Append a hex number to the string builder, prepended by "0x", padding it with zeroes
 * to a power-of-two number of digits.
 *
 * @receiver StringBuilder instance
 * @param value Integer value to print
 */
fun StringBuilder.appendHex(value: Int) {
    // Negative values print as eight digits of two's complement, for example -1 gives "FFFFFFFF".
    val hex = value.toHexString(HexFormat.UpperCase)
    // Three digits pad to four, and five pad to eight: 0x12345 becomes "0x00012345".
    val n = nextPowerOfTwo(hex.length)
    val zeroes = n - hex.length
    append("0x")
    repeat(zeroes) {
        append("0")
    }
    append(hex)
}

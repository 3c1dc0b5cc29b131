package vet.inpulse.miroza.core.util

import kotlin.math.roundToInt
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource

fun BufferedSource.readByteAsInt(): Int {
    return this.readByte().asInt()
}

fun Byte.asInt(): Int {
    // The mask stops sign extension, so byte 0x80 becomes 128 rather than -128.
    return this.toInt().and(0xFF)
}

/**
 * Reads a 24-bit signed integer from the source by interpreting three bytes as a single integer.
 *
 * This function reads three bytes from the source, combines them into a single integer, and
 * then performs a signed shift to obtain the correct sign representation. It also assumes big-endian byte order.
 *
 * @receiver The [BufferedSource] from which the 24-bit signed integer is read.
 * @return The 24-bit signed integer represented by the three consecutive bytes.
 */

fun BufferedSource.read24BitInt(): Int {
    val firstByte = readByte().asInt()
    val secondByte = readByte().asInt()
    val thirdByte = readByte().asInt()
    // The three bytes go into the top 24 bits so that the arithmetic shr 8 copies bit 23 into the
    // upper byte. For example, FF FF FE gives -2.
    val result = (firstByte shl 24) or (secondByte shl 16) or (thirdByte shl 8)
    return result shr 8
}

fun BufferedSource.read24BitUInt(): Int {
    val firstByte = readByte().asInt()
    val secondByte = readByte().asInt()
    val thirdByte = readByte().asInt()
    // There is no sign extension, so the result is always in 0..0xFFFFFF.
    return (firstByte shl 16) or (secondByte shl 8) or thirdByte
}

fun BufferedSource.read24BitUIntLe(): Int {
    val first = readByte().asInt()
    val second = readByte().asInt()
    val third = readByte().asInt()
    // The first byte read is the least significant.
    return (third shl 16) or (second shl 8) or first
}

fun BufferedSink.write24BitInt(i: Int) {
    // Only the low 24 bits are written and higher bits are dropped. A negative value keeps its
    // two's-complement low 24 bits.
    val first = (i and 0xFF0000) shr 16
    val second = (i and 0xFF00) shr 8
    val third = (i and 0xFF) shr 0
    writeByte(first)
    writeByte(second)
    writeByte(third)
}

fun BufferedSink.write24BitIntLe(i: Int) {
    val first = (i and 0xFF0000) shr 16
    val second = (i and 0xFF00) shr 8
    val third = (i and 0xFF) shr 0
    writeByte(third)
    writeByte(second)
    writeByte(first)
}

fun BufferedSink.write24BitFloat(f: Float, range: Float) {
    write24BitInt(mapFloatInto24BitRange(f, range))
}

private const val MAX_FLOAT_BITS_24: Int = 0x7FFFFF
private const val MIN_FLOAT_BITS_24: Int = 0x800000

/**
 * Maps a float value in [-range, range] onto a 24-bit value, clamping values outside the range.
 *
 * @param range must be greater than 0.01f
 */

fun mapFloatInto24BitRange(f: Float, range: Float): Int {
    // The range must be above 0.01f before any division by it.
    require(range > 0.01f) { "range is too small, values explode" }
    // Inputs at or beyond either bound are clamped, so t below is strictly between -1 and 1.
    val i = if (f >= range) {
        MAX_FLOAT_BITS_24
    } else if (f <= -range) {
        MIN_FLOAT_BITS_24
    } else {
        val t = (f/range)
        // For example, f = range / 2 gives 4194303.5, which rounds to 0x400000.
        val mapped = (t * MAX_FLOAT_BITS_24).roundToInt()
        if (mapped >= 0) {
            mapped
        } else {
            mapped and 0xFFFFFF // mapped is a negative number
        }
    }
	return i
}

fun ByteArray.read22BitInt(): Int {
    val firstByte = this[0].asInt()
    val secondByte = this[1].asInt()
    val thirdByte = this[2].asInt()
    // The 22-bit value is placed at the top so that shr 10 sign-extends from bit 21.
    val result = (firstByte shl 26) or (secondByte shl 18) or (thirdByte shl 10)
    return result shr 10
}

fun BufferedSource.read22BitInt(): Int {
    val firstByte = readByte().asInt()
    val secondByte = readByte().asInt()
    val thirdByte = readByte().asInt()
    val result = (firstByte shl 26) or (secondByte shl 18) or (thirdByte shl 10)
    return result shr 10
}

fun BufferedSource.read22BitIntLe(): Int {
    val firstByte = readByte().asInt()
    val secondByte = readByte().asInt()
    val thirdByte = readByte().asInt()
    // The third byte read carries the upper 6 bits.
    val result = (thirdByte shl 26) or (secondByte shl 18) or (firstByte shl 10)
    return result shr 10
}

fun Int.serializeAs22Bits(): ByteArray {
    return byteArrayOf(
        ((this shr 16) and 0x3F).toByte(), // Extract the upper 6 bits (22 bits total)
        ((this shr 8) and 0xFF).toByte(),  // Extract the next 8 bits
        (this and 0xFF).toByte()          // Extract the lower 8 bits
    )
}

fun BufferedSink.write22BitIntLe(value: Int) {
    val firstByte = (value and 0xFF)
    val secondByte = (value shr 8) and 0xFF
    // Keeping bits 16..21 preserves the 22-bit two's complement, so -1 is written as FF FF 3F and
    // read22BitIntLe returns -1.
    val thirdByte = (value shr 16) and 0x3F // Mask to take only 6 bits for the third byte
    writeByte(firstByte)
    writeByte(secondByte)
    writeByte(thirdByte)
}


fun BufferedSink.write22BitInt(value: Int) {
    val firstByte = (value shr 16) and 0x3F // Mask to take only 6 bits for the first byte
    val secondByte = (value shr 8) and 0xFF
    val thirdByte = (value and 0xFF)
    writeByte(firstByte)
    writeByte(secondByte)
    writeByte(thirdByte)
}

val Buffer.lastIndex: Long
    get() = this.size - 1

fun Buffer.last(): Byte {
    return this[lastIndex]
}

fun BufferedSource.readFloat(): Float {
    // The four bytes are read as little-endian IEEE 754 bits.
    return Float.fromBits(this.readIntLe())
}

fun Boolean?.toBooleanByte(): Int {
    // Both null and false map to 0.
    return if (this == true) {
        1
    } else {
        0
    }
}

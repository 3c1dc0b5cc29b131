/*
 * Stores every numeric type as an 8-byte big-endian double through Okio. Byte, Short, Int and
 * Float values convert without loss, but a Long above 2^53 loses precision. Integer decodes round
 * to the nearest value, and Byte and Short then keep only their low bits.
 */
package vet.inpulse.signalstore

import okio.BufferedSink
import okio.BufferedSource
import kotlin.math.roundToInt
import kotlin.math.roundToLong

data object Float64Codec : Codec<Double> {
    override fun encodeByte(value: Byte, sink: BufferedSink) = sink.writeDouble(value.toDouble())
    override fun encodeShort(value: Short, sink: BufferedSink) = sink.writeDouble(value.toDouble())
    override fun encodeInt(value: Int, sink: BufferedSink) = sink.writeDouble(value.toDouble())
    override fun encodeLong(value: Long, sink: BufferedSink) = sink.writeDouble(value.toDouble())
    override fun encodeFloat(value: Float, sink: BufferedSink) = sink.writeDouble(value.toDouble())
    override fun encodeDouble(value: Double, sink: BufferedSink) = sink.writeDouble(value)
    override fun decodeByte(source: BufferedSource): Byte =
        source.readDouble().roundToInt().toByte()

    override fun decodeShort(source: BufferedSource): Short =
        source.readDouble().roundToInt().toShort()

    /**
     * roundToInt clamps rather than wraps, so a stored 3e9 decodes as Int.MAX_VALUE, and NaN
     * throws.
     */
    override fun decodeInt(source: BufferedSource): Int = source.readDouble().roundToInt()
    override fun decodeLong(source: BufferedSource): Long = source.readDouble().roundToLong()
    /**
     * Narrowing to Float turns values beyond the Float range into infinity.
     */
    override fun decodeFloat(source: BufferedSource): Float = source.readDouble().toFloat()
    override fun decodeDouble(source: BufferedSource): Double = source.readDouble()
}

/*
 * Stores every numeric type as a 4-byte big-endian float through Okio's writeFloat and readFloat.
 * Integer decodes round to the nearest value, with ties toward positive infinity, so 2.5 gives 3
 * and -2.5 gives -2.
 */
package vet.inpulse.signalstore

import okio.BufferedSink
import okio.BufferedSource
import kotlin.math.roundToInt
import kotlin.math.roundToLong

data object Float32Codec : Codec<Float> {
    override fun encodeByte(value: Byte, sink: BufferedSink) = sink.writeFloat(value.toFloat())
    override fun encodeShort(value: Short, sink: BufferedSink) = sink.writeFloat(value.toFloat())
    /**
     * Ints above 2^24 lose precision, so 16777217 is written as 16777216.
     */
    override fun encodeInt(value: Int, sink: BufferedSink) = sink.writeFloat(value.toFloat())
    override fun encodeLong(value: Long, sink: BufferedSink) = sink.writeFloat(value.toFloat())
    override fun encodeFloat(value: Float, sink: BufferedSink) = sink.writeFloat(value)
    override fun encodeDouble(value: Double, sink: BufferedSink) =
        sink.writeFloat(value.toFloat())

    /**
     * roundToInt clamps to the Int range and throws on NaN. toByte then keeps the low 8 bits, so
     * 300.0 reads back as 44.
     */
    override fun decodeByte(source: BufferedSource): Byte = source.readFloat().roundToInt().toByte()
    override fun decodeShort(source: BufferedSource): Short =
        source.readFloat().roundToInt().toShort()

    override fun decodeInt(source: BufferedSource): Int = source.readFloat().roundToInt()
    override fun decodeLong(source: BufferedSource): Long = source.readFloat().roundToLong()
    override fun decodeFloat(source: BufferedSource): Float = source.readFloat()
    override fun decodeDouble(source: BufferedSource): Double = source.readFloat().toDouble()
}

/*
 * Stores every numeric type as a 2-byte big-endian short through Okio. writeShort keeps only the
 * low 16 bits of its Int, so out-of-range values wrap instead of clamping. Floats and doubles are
 * rounded to the nearest value first.
 */
package vet.inpulse.signalstore

import okio.BufferedSink
import okio.BufferedSource
import kotlin.math.roundToInt
import kotlin.math.roundToLong

data object Int16Codec : Codec<Short> {
    override fun encodeByte(value: Byte, sink: BufferedSink) { sink.writeShort(value.toInt()) }
    override fun encodeShort(value: Short, sink: BufferedSink) { sink.writeShort(value.toInt()) }
    /**
     * Out-of-range values wrap here, so 70000 is written as 4464.
     */
    override fun encodeInt(value: Int, sink: BufferedSink) { sink.writeShort(value) }
    override fun encodeLong(value: Long, sink: BufferedSink) { sink.writeShort(value.toInt()) }
    override fun encodeFloat(value: Float, sink: BufferedSink) { sink.writeShort(value.roundToInt()) }
    override fun encodeDouble(value: Double, sink: BufferedSink) {
        // Rounds to Long, then keeps the low 32 bits before the 16-bit write.
        sink.writeShort(value.roundToLong().toInt())
    }

    /**
     * toByte keeps the low 8 bits, so a stored 200 reads back as -56.
     */
    override fun decodeByte(source: BufferedSource): Byte = source.readShort().toByte()
    override fun decodeShort(source: BufferedSource): Short = source.readShort()
    override fun decodeInt(source: BufferedSource): Int = source.readShort().toInt()
    override fun decodeLong(source: BufferedSource): Long = source.readShort().toLong()
    override fun decodeFloat(source: BufferedSource): Float = source.readShort().toFloat()
    override fun decodeDouble(source: BufferedSource): Double = source.readShort().toDouble()
}

/*
 * A stateless singleton Codec<Long> that sends every primitive type through one Long varint. Each
 * encoder converts its value to Long and calls writeVarint on the sink. Each decoder calls
 * readVarint on the source and converts the Long back. Only the varint itself reaches the stream,
 * so reads must use the same types in the same order as the writes.
 */
package vet.inpulse.signalstore

import okio.BufferedSink
import okio.BufferedSource

data object VarintCodec : Codec<Long> {
    override fun encodeByte(value: Byte, sink: BufferedSink) = sink.writeVarint(value.toLong())
    override fun encodeShort(value: Short, sink: BufferedSink) = sink.writeVarint(value.toLong())
    override fun encodeInt(value: Int, sink: BufferedSink) = sink.writeVarint(value.toLong())
    override fun encodeLong(value: Long, sink: BufferedSink) = sink.writeVarint(value)
    /**
     * Float and Double lose their fraction, rounded toward zero, so 2.7f is written as 2 and reads
     * back as 2.0f.
     */
    override fun encodeFloat(value: Float, sink: BufferedSink) = sink.writeVarint(value.toLong())
    override fun encodeDouble(value: Double, sink: BufferedSink) = sink.writeVarint(value.toLong())

    /**
     * Narrowing keeps only the low bits, so a stored 300 decodes as the Byte 44.
     */
    override fun decodeByte(source: BufferedSource): Byte = source.readVarint().toByte()
    override fun decodeShort(source: BufferedSource): Short = source.readVarint().toShort()
    override fun decodeInt(source: BufferedSource): Int = source.readVarint().toInt()
    override fun decodeLong(source: BufferedSource): Long = source.readVarint()
    override fun decodeFloat(source: BufferedSource): Float = source.readVarint().toFloat()
    override fun decodeDouble(source: BufferedSource): Double = source.readVarint().toDouble()
}

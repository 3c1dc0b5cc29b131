/*
 * Writes each numeric value as one eight-byte big-endian Long through Okio and reads it back the
 * same way, converting to the requested type on either side. The stream holds no width marker, so
 * data written here must also be read with this codec.
 */
package vet.inpulse.signalstore

import kotlin.math.roundToLong
import okio.BufferedSink
import okio.BufferedSource

data object Int64Codec : Codec<Long> {
  override fun encodeByte(
    value: Byte,
    sink: BufferedSink
  ) {
    sink.writeLong(value.toLong())
  }

  override fun encodeShort(
    value: Short,
    sink: BufferedSink
  ) {
    sink.writeLong(value.toLong())
  }

  override fun encodeInt(
    value: Int,
    sink: BufferedSink
  ) {
    sink.writeLong(value.toLong())
  }

  override fun encodeLong(
    value: Long,
    sink: BufferedSink
  ) {
    sink.writeLong(value)
  }

  override fun encodeFloat(
    value: Float,
    sink: BufferedSink
  ) {
    // roundToLong clamps values outside the Long range and throws for NaN.
    sink.writeLong(value.roundToLong())
  }

  override fun encodeDouble(
    value: Double,
    sink: BufferedSink
  ) {
    sink.writeLong(value.roundToLong())
  }

  override fun decodeByte(source: BufferedSource): Byte = source.readLong().toByte()

  override fun decodeShort(source: BufferedSource): Short = source.readLong().toShort()

  /**
   * Only the low 32 bits survive, so a stored 4294967297 reads back as 1.
   */
  override fun decodeInt(source: BufferedSource): Int = source.readLong().toInt()

  override fun decodeLong(source: BufferedSource): Long = source.readLong()

  override fun decodeFloat(source: BufferedSource): Float = source.readLong().toFloat()

  /**
   * Longs larger than 2^53 lose precision when converted to Double.
   */
  override fun decodeDouble(source: BufferedSource): Double = source.readLong().toDouble()
}

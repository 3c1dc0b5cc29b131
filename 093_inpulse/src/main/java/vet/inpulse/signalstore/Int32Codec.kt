/*
 * Writes every numeric value as one four-byte big-endian Int through Okio. The encoders widen,
 * narrow or round their input to fit, and the decoders read that Int back and convert it to the
 * requested type. The bytes carry no width marker, so data must be read with the same codec that
 * wrote it.
 */
package vet.inpulse.signalstore

import kotlin.math.roundToInt
import okio.BufferedSink
import okio.BufferedSource

data object Int32Codec : Codec<Int> {
  override fun encodeByte(
    value: Byte,
    sink: BufferedSink
  ) {
    sink.writeInt(value.toInt())
  }

  override fun encodeShort(
    value: Short,
    sink: BufferedSink
  ) {
    sink.writeInt(value.toInt())
  }

  override fun encodeInt(
    value: Int,
    sink: BufferedSink
  ) {
    sink.writeInt(value)
  }

  override fun encodeLong(
    value: Long,
    sink: BufferedSink
  ) {
    // Keeps only the low 32 bits, so 4294967297L is written as 1.
    sink.writeInt(value.toInt())
  }

  override fun encodeFloat(
    value: Float,
    sink: BufferedSink
  ) {
    // roundToInt clamps values outside the Int range and throws for NaN; 2.5f becomes 3 and -2.5f
    // becomes -2.
    sink.writeInt(value.roundToInt())
  }

  override fun encodeDouble(
    value: Double,
    sink: BufferedSink
  ) {
    sink.writeInt(value.roundToInt())
  }

  /**
   * toByte keeps only the low eight bits, so a stored 300 reads back as 44.
   */
  override fun decodeByte(source: BufferedSource): Byte = source.readInt().toByte()

  override fun decodeShort(source: BufferedSource): Short = source.readInt().toShort()

  override fun decodeInt(source: BufferedSource): Int = source.readInt()

  override fun decodeLong(source: BufferedSource): Long = source.readInt().toLong()

  override fun decodeFloat(source: BufferedSource): Float = source.readInt().toFloat()

  override fun decodeDouble(source: BufferedSource): Double = source.readInt().toDouble()
}

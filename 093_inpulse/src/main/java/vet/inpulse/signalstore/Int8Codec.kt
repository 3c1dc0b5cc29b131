/*
 * Packs every numeric value into a single byte through Okio, keeping only the low eight bits of
 * whatever is written. Decoding widens that signed byte back to the requested type, so values
 * outside -128..127 do not survive a round trip.
 */
package vet.inpulse.signalstore

import kotlin.math.roundToLong
import okio.BufferedSink
import okio.BufferedSource

data object Int8Codec : Codec<Byte> {
  override fun encodeByte(
    value: Byte,
    sink: BufferedSink
  ) {
    sink.writeByte(value.toInt())
  }

  override fun encodeShort(
    value: Short,
    sink: BufferedSink
  ) {
    sink.writeByte(value.toInt())
  }

  override fun encodeInt(
    value: Int,
    sink: BufferedSink
  ) {
    // writeByte keeps only the low eight bits, so 200 is stored as 0xC8 and decodes as -56.
    sink.writeByte(value)
  }

  override fun encodeLong(
    value: Long,
    sink: BufferedSink
  ) {
    sink.writeByte(value.toInt())
  }

  override fun encodeFloat(
    value: Float,
    sink: BufferedSink
  ) {
    // Rounds to Long first and then narrows, so 130.4f becomes 130 and reads back as -126; NaN
    // throws.
    sink.writeByte(value.roundToLong().toInt())
  }

  override fun encodeDouble(
    value: Double,
    sink: BufferedSink
  ) {
    sink.writeByte(value.roundToLong().toInt())
  }

  override fun decodeByte(source: BufferedSource): Byte = source.readByte()

  override fun decodeShort(source: BufferedSource): Short = source.readByte().toShort()

  override fun decodeInt(source: BufferedSource): Int = source.readByte().toInt()

  override fun decodeLong(source: BufferedSource): Long = source.readByte().toLong()

  /**
   * The byte is sign-extended before conversion, so 0xFF gives -1.0f.
   */
  override fun decodeFloat(source: BufferedSource): Float = source.readByte().toLong().toFloat()

  override fun decodeDouble(source: BufferedSource): Double = source.readByte().toLong().toDouble()
}

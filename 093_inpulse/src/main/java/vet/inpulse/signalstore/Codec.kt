/*
 * Defines paired methods that write bytes, shorts, ints, longs, floats and doubles to an okio sink
 * and read each one back from a source.
 */
package vet.inpulse.signalstore

import okio.BufferedSink
import okio.BufferedSource

/**
 * Sealed, so every implementation must be in this module and package.
 */
sealed interface Codec<T> {
    fun encodeByte(value: Byte, sink: BufferedSink)
    fun encodeShort(value: Short, sink: BufferedSink)
    fun encodeInt(value: Int, sink: BufferedSink)
    fun encodeLong(value: Long, sink: BufferedSink)
    fun encodeFloat(value: Float, sink: BufferedSink)
    fun encodeDouble(value: Double, sink: BufferedSink)

    fun decodeByte(source: BufferedSource): Byte
    fun decodeShort(source: BufferedSource): Short
    fun decodeInt(source: BufferedSource): Int
    fun decodeLong(source: BufferedSource): Long
    fun decodeFloat(source: BufferedSource): Float
    fun decodeDouble(source: BufferedSource): Double
}

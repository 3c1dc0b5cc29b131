/*
 * Chooses whether a stream is compressed. Each variant wraps an okio sink for writing and a source
 * for reading, and is serialized under its serial name, none or deflate.
 */
package vet.inpulse.signalstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import okio.BufferedSink
import okio.BufferedSource
import okio.buffer

import vet.inpulse.compression.Algorithm
import vet.inpulse.compression.CompressorSink
import vet.inpulse.compression.DecompressorSource

@Serializable
sealed interface Compression {
    fun wrapSink(sink: BufferedSink): BufferedSink
    fun wrapSource(source: BufferedSource): BufferedSource

    @Serializable @SerialName("none") data object None : Compression {
        /**
         * Returns the same objects, so reads and writes pass straight through.
         */
        override fun wrapSink(sink: BufferedSink) = sink
        override fun wrapSource(source: BufferedSource) = source
    }
    @Serializable @SerialName("deflate") data object Deflate : Compression {
        /**
         * Both directions use ZLIB, so data written here must be read back through
         * Deflate.wrapSource.
         */
        override fun wrapSink(sink: BufferedSink) = CompressorSink(sink, Algorithm.ZLIB).buffer()
        override fun wrapSource(source: BufferedSource) = DecompressorSource(source, Algorithm.ZLIB).buffer()
    }

    companion object
}

/*
 * Maps an algorithm to a decompressing or compressing codec, building a new instance on every call
 * so that codec state is never shared between callers.
 */
package vet.inpulse.compression

object Compressions {

    fun decompressor(algorithm: Algorithm): Compression {
        return when (algorithm) {
            Algorithm.ZLIB -> ZlibDecompressor()
        }
    }

    fun compressor(algorithm: Algorithm): Compression {
        return when (algorithm) {
            Algorithm.ZLIB -> ZlibCompressor()
        }
    }
}

/*
 * Wraps a Deflater at best compression in raw deflate mode, with no zlib header or checksum. Bytes
 * consumed are taken as the change in bytesRead across each deflate call.
 */
package vet.inpulse.compression

import java.util.zip.Deflater

internal class ZlibCompressor : Compression {

    val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
    override fun process(
        input: ByteArray,
        inputOffset: Int,
        inputLength: Int,
        inputConsumed: IntArray,
        output: ByteArray,
        outputOffset: Int,
        outputLength: Int,
        outputConsumed: IntArray,
        end: Boolean
    ): Boolean {
        // setInput replaces any earlier input, so unconsumed bytes stay with the caller, who
        // offers them again.
        deflater.setInput(input, inputOffset, inputLength)
        val readBefore = deflater.bytesRead
        // finish makes deflate emit the final block; the caller repeats until finished returns
        // true.
        if (end) deflater.finish()
        val written = deflater.deflate(
            output,
            outputOffset,
            outputLength
        )
        val read = deflater.bytesRead - readBefore
        inputConsumed[0] = read.toInt()
        outputConsumed[0] = written
        return deflater.finished()
    }

    override fun close() {
        deflater.end()
    }
}

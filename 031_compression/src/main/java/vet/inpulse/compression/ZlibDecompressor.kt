/*
 * Wraps a raw-mode Inflater that reads the compressor's headerless output. Each step inflates as
 * much as fits and reports input consumed as the change in bytesRead.
 */
package vet.inpulse.compression

import java.util.zip.Inflater

internal class ZlibDecompressor : Compression {

    val deflater = Inflater(true)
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
        deflater.setInput(input, inputOffset, inputLength)
        val readBefore = deflater.bytesRead
        // Returns 0 when the Inflater needs more input or output space; the end flag plays no part
        // here.
        val written = deflater.inflate(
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

/*
 * Compresses bytes written to an okio sink. Each write passes the source's head segment through
 * the codec into a fixed 8192-byte scratch array, then copies the produced bytes into a buffered
 * view of the wrapped sink. Flush keeps calling the codec with end set until it reports finished,
 * then flushes downstream. Close flushes, releases the codec and closes the wrapped sink, in that
 * order.
 */
package vet.inpulse.compression

import okio.Buffer
import okio.Sink
import okio.Timeout
import okio.buffer

class CompressorSink(sink: Sink, algorithm: Algorithm) : Sink {

    private val compressor = Compressions.compressor(algorithm)
    private val dst = sink.buffer()
    private val buffer = ByteArray(8192)

    override fun write(source: Buffer, byteCount: Long) {
        var read = 0L
        while (read < byteCount) {
            val inputConsumed = IntArray(1)
            val outputConsumed = IntArray(1)
            source.readUnsafe().use { unsafe ->
                require(unsafe.next() > 0)
                // Caps the slice at the bytes still owed, so a 10,000-byte segment with 4,000
                // bytes left offers only 4,000.
                val length = minOf((unsafe.end - unsafe.start).toLong(), byteCount - read).toInt()
                compressor.process(
                    unsafe.data!!, unsafe.start, length,
                    inputConsumed,
                    buffer, 0, buffer.size,
                    outputConsumed
                )
            }
            dst.write(buffer, 0, outputConsumed[0])
            // Skips after the cursor is closed, removing exactly the bytes the codec took; any
            // untaken bytes are offered again on the next pass.
            source.skip(inputConsumed[0].toLong())
            read += inputConsumed[0]
        }
    }

    override fun flush() {
        val empty = ByteArray(0)
        val inputConsumed = IntArray(1)
        val outputConsumed = IntArray(1)
        do {
            val done = compressor.process(
                empty, 0, 0,
                inputConsumed,
                buffer, 0, buffer.size,
                outputConsumed,
                end = true
            )
            dst.write(buffer, 0, outputConsumed[0])
        } while (!done)
        dst.flush()
    }

    override fun close() {
        flush()
        compressor.close()
        dst.close()
    }

    override fun timeout(): Timeout {
        return Timeout.NONE
    }
}

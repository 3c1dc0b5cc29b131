/*
 * Decompresses an okio source lazily. Each read pulls up to 8192 compressed bytes into the
 * internal buffer. It then runs one codec step from the buffer's head segment directly into the
 * sink's writable tail, drops the consumed input and trims the sink to the bytes actually
 * produced. Once the codec reports finished, later reads return -1.
 */
package vet.inpulse.compression

import java.io.EOFException
import okio.Buffer
import okio.Source
import okio.Timeout

class DecompressorSource(
    val realSource: Source,
    algorithm: Algorithm
) : Source {

    val src = Buffer()
    val compression = Compressions.decompressor(algorithm)
    var done = false
    var first: Boolean = true
    override fun read(sink: Buffer, byteCount: Long): Long {
        if (done) return -1L
        if (byteCount == 0L) return 0L
        val read = realSource.read(src, 8192L)
        if (first && read < 0) return -1L
        first = false
        val sizeBefore = sink.size
        var written: Long = 0
        sink.readAndWriteUnsafe().use { unsafeWrite ->
            unsafeWrite.expandBuffer(byteCount.coerceIn(1L, 8192L).toInt())
            val outputConsumed = IntArray(1)
            val inputConsumed = IntArray(1)
            src.readUnsafe().use { unsafeRead ->
                val available = unsafeRead.next()
                if (available > 0) {
                    done = compression.process(
                        unsafeRead.data!!, unsafeRead.start, unsafeRead.end - unsafeRead.start,
                        inputConsumed,
                        unsafeWrite.data!!, unsafeWrite.start, unsafeWrite.end - unsafeWrite.start,
                        outputConsumed
                    )
                } else {
                    // With nothing buffered, an empty slice still lets the codec emit output it
                    // has been holding back.
                    val data = ByteArray(0)
                    done = compression.process(
                        data, 0, 0,
                        inputConsumed,
                        unsafeWrite.data!!, unsafeWrite.start, unsafeWrite.end - unsafeWrite.start,
                        outputConsumed
                    )
                }

            }
            src.skip(inputConsumed[0].toLong())
            written = outputConsumed[0].toLong()
            // Shrinks the sink to its old size plus the produced bytes, dropping the unused
            // reserved space.
            unsafeWrite.resizeBuffer(sizeBefore + written)
        }
        // Throws only when upstream has ended, nothing is buffered, and this step produced no
        // output without finishing.
        if (!done && written == 0L && read < 0 && src.exhausted()) {
            throw EOFException("compressed stream ended before completion")
        }
        return written
    }

    override fun timeout(): Timeout {
        return Timeout.NONE
    }

    override fun close() {
        compression.close()
        realSource.close()
    }

}

/*
 * Tests CompressorSink and DecompressorSource with Algorithm.ZLIB through okio buffers. The tests
 * check three things: a round trip restores the data and shrinks redundant input, a truncated
 * stream ends in an EOFException, and the output is raw deflate that java.util.zip.Inflater can
 * read. The compress helper writes and flushes without closing, and decompress reads its source to
 * the end.
 */
package vet.inpulse.compression

import java.io.EOFException
import java.time.Duration
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import okio.Buffer
import okio.buffer
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively

class CompressionTest {

    /** Compresses as the signal store does: write everything, then flush. */
    private fun compress(data: ByteArray): ByteArray {
        val compressed = Buffer()
        val sink = CompressorSink(compressed, Algorithm.ZLIB).buffer()
        sink.write(data)
        // The sink is never closed, so decompress has to work from whatever flush has pushed into
        // compressed.
        sink.flush()
        return compressed.readByteArray()
    }

    private fun decompress(data: ByteArray): ByteArray =
        DecompressorSource(Buffer().write(data), Algorithm.ZLIB).buffer().readByteArray()

    @Test
    fun `deflate round trip restores the data and shrinks redundant input`() {
        val random = Random(42)
        // Several okio segments of a repetitive signal followed by incompressible noise.
        val signal = ByteArray(200_000) { (it % 256 / 4).toByte() }
        val noise = random.nextBytes(50_000)
        val data = signal + noise

        val compressed = compress(data)
        // The 50,000 noise bytes barely shrink, so this bound requires the 200,000 signal bytes to
        // compress to roughly 10,000 bytes or less.
        assertTrue(compressed.size < 60_000, "compressed to ${compressed.size} bytes")
        assertContentEquals(data, decompress(compressed))

        assertContentEquals(ByteArray(0), decompress(compress(ByteArray(0))))
    }

    @Test
    fun `a compressed stream cut short ends in an EOFException`() {
        // About 200 kB of noise compresses to about 200 kB; the last bytes never arrive.
        val compressed = compress(Random(7).nextBytes(200_000))
        // Dropping the last 100 bytes removes the end of the stream.
        val truncated = compressed.copyOf(compressed.size - 100)
        // The timeout turns a decompressor that waits forever for more input into a test failure.
        assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            assertFailsWith<EOFException> { decompress(truncated) }
        }
    }

    @Test
    fun `compressed bytes are raw deflate readable by the platform inflater`() {
        val data = "ECG ECG ECG ECG ECG ECG".encodeToByteArray()
        // Passing true to Inflater means nowrap: no zlib header or checksum is expected.
        // finished() is true only once the final deflate block has been read.
        val inflater = java.util.zip.Inflater(true)
        inflater.setInput(compress(data))
        val out = ByteArray(100)
        val n = inflater.inflate(out)
        assertTrue(inflater.finished())
        assertContentEquals(data, out.copyOf(n))
    }
}

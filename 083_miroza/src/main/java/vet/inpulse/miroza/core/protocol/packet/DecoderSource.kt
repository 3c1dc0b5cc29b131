package vet.inpulse.miroza.core.protocol.packet

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.util.SourceMarker
import vet.inpulse.shared.log.LoggerInterface

/**
 * Decoder to be used with [okio.Source]. Returns the contents of a packet, without protocol overhead, e.g. checksums or message size.
 *
 * The decoder supports 1, 2 or 4 byte sizes, configured by the constructor parameter `sizeBytes`. The size is expected to be the total
 * size of the packet - from the start byte (if any) to the checksum byte.
 *
 * The checksum of the packet is one unsigned byte which is the sum of the start byte, the size bytes and all payload bytes.
 * The total overhead is `sizeBytes + 1` bytes without a start byte and `sizeBytes + 2` bytes with one.
 *
 * Packets with an invalid size or checksum are discarded.
 */
class DecoderSource(
    realSource: Source,
    private val startByte: UByte?,
    private val sizeBytes: Int,
    private val maxPacketSize: Long = (1L shl sizeBytes * 8) - 1L
) : ForwardingSource(realSource) {
    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)
    private val marker: SourceMarker = SourceMarker(realSource)
    private val inputBuffer = marker.source()

    private sealed class ChecksumResult {
        object Match : ChecksumResult()
        data class NoMatch(val expected: UByte, val calculated: UByte) : ChecksumResult()
    }

    private enum class DiscardResult {
        Exhausted,
        FoundStartByte
    }

    // The size field is unsigned
    val getMessageSize: (BufferedSource) -> Long =
        when (sizeBytes) {
            // Masking undoes sign extension, e.g. byte 0xC8 reads as 200 rather than -56.
            1 -> { source -> source.readByte().toLong() and 0xffL }
            // readShort is big-endian, so the size field is big-endian here even though the nibp
            // payloads are little-endian.
            2 -> { source -> source.readShort().toLong() and 0xffffL }
            4 -> { source -> source.readInt().toLong() and 0xffffffffL }
            else -> throw IllegalArgumentException("sizeBytes ${sizeBytes} is not supported.")
        }
    /**
     * Example: sizeBytes 2 with a start byte gives 1 + 2 + 1 = 4 bytes of overhead.
     */
    val bytesOverhead: Int = 1 + sizeBytes + (if (startByte == null) 0 else 1)

    /**
     * Discards all bytes until the source is exhausted or the [startByte] is found
     */
    private fun discardUntilStartByte(startByte: UByte): DiscardResult {
        // Bytes before the start byte are consumed and lost, so a stream that starts mid-packet
        // resynchronises on the next start byte.
        while (inputBuffer.request(1)) {
            val thisByte = inputBuffer.readByte().toUByte()
            if (thisByte == startByte) {
                return DiscardResult.FoundStartByte
            }
        }
        return DiscardResult.Exhausted
    }

    private fun requestAndReadMessageSize(): Long {
        return if (inputBuffer.request(sizeBytes.toLong())) {
            getMessageSize(inputBuffer)
        } else {
            -1
        }
    }

    /**
     * Each call returns exactly one verified payload and ignores byteCount; a bad packet is
     * skipped and scanning resumes instead of failing the read.
     */
    override fun read(sink: Buffer, byteCount: Long): Long {
        attemptread@ while (true) {
            val after_startbyte_mark: Long
            val size: Long

            if (startByte == null) {
                // The mark sits just after the start byte, so a rejected packet rescans from the
                // size bytes and a start byte value inside them can begin the next attempt.
                after_startbyte_mark = marker.mark(sizeBytes.toLong())
                size = requestAndReadMessageSize()
                if (size == -1L) {
                    return -1L
                }
            } else {
                val discardResult = discardUntilStartByte(startByte)
                if (discardResult == DiscardResult.Exhausted) {
                    return -1L
                } else {
                    after_startbyte_mark = marker.mark(sizeBytes.toLong())
                    size = requestAndReadMessageSize()
                    if (size == -1L) {
                        return -1L
                    }
                }
            }

            // A size this small or large cannot be framed. Rewinding past only the start byte
            // makes the scan advance one byte per attempt.
            if (size < bytesOverhead || size >= maxPacketSize) {
                val buffer = Buffer()
                // Only a peek, capped at 64 bytes, so logging never consumes input.
                inputBuffer.peek().read(buffer, 64)
                val context = buffer.readByteString()
                logger.w {
                    "Discarding packet because size was bigger than maxPacketSize. size: ${size}, maxPacketSize: ${maxPacketSize}. context: ${context}."
                }
                marker.reset(after_startbyte_mark)
                if (startByte == null) {
                    inputBuffer.skip(1)
                }
                continue@attemptread
            }

            // The check above rejects a size smaller than bytesOverhead, so the payload length
            // here is never negative.
            val bytesOfPayload = size - bytesOverhead

            // The readlimit covers the payload plus the checksum byte, which is all
            // checkValidChecksum reads before the reset.
            val after_size_mark = marker.mark(bytesOfPayload + 1)
            when (val checksumResult = checkValidChecksum(size)) {
                ChecksumResult.Match -> {
                    // Rewinds to the payload start because checkValidChecksum already consumed
                    // those bytes to compute the sum.
                    marker.reset(after_size_mark)
                    inputBuffer.read(sink, bytesOfPayload)
                    inputBuffer.readByte()
                    return bytesOfPayload
                }

                is ChecksumResult.NoMatch -> {
                    logger.w {
                        "Discarding packet because checksum was different from expected. expected: ${checksumResult.expected}, calculated: ${checksumResult.calculated}."
                    }
                    // On mismatch the scan restarts right after the size field, so a real packet
                    // starting inside the bad one is still found.
                    marker.reset(after_size_mark)
                    continue@attemptread
                }
            }
        }
    }

    private fun calculateSizeChecksum(size: Long): UByte {
        return when (sizeBytes) {
            1 -> {
                size.toUByte()
            }
            2 -> {
                // Only the high and low bytes are summed; the range check above limits a 2-byte
                // size to 16 bits.
                val firstByte = ((size and 0xFF00) shr 8).toUByte()
                val secondByte = (size and 0x00FF).toUByte()
                (firstByte + secondByte).toUByte()
            }
            4 -> {
                val firstByte = ((size and 0xFF000000) shr 24).toUByte()
                val secondByte = ((size and 0x00FF0000) shr 16).toUByte()
                val thirdByte = ((size and 0x0000FF00) shr 8).toUByte()
                val fourthByte = (size and 0x000000FF).toUByte()
                (firstByte + secondByte + thirdByte + fourthByte).toUByte()
            }
            else -> {
                error("sizeBytes not supported. size: $sizeBytes")
            }
        }
    }

    private fun checkValidChecksum(size: Long): ChecksumResult {
        var computedChecksum: UByte = 0u
        val bytesOfPayload = size - bytesOverhead
        for (i in 0 until bytesOfPayload) {
            val nextPayloadByte = inputBuffer.readByte().toUByte()
            computedChecksum = (computedChecksum + nextPayloadByte).toUByte()
        }
        val startByteChecksum: UByte = startByte ?: 0u
        val sizeChecksum =
            calculateSizeChecksum(size)

        // All additions wrap modulo 256. Example: payload 0x10, 0x20, start byte 0xAA and size 5
        // give 0x10+0x20+0xAA+0x05 = 0xDF.
        computedChecksum = (computedChecksum + startByteChecksum + sizeChecksum).toUByte()
        val expectedChecksum = inputBuffer.readByte().toUByte()
        return if (computedChecksum == expectedChecksum) {
            ChecksumResult.Match
        } else {
            ChecksumResult.NoMatch(expected = expectedChecksum, calculated = computedChecksum)
        }
    }
}

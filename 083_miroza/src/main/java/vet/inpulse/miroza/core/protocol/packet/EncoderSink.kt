package vet.inpulse.miroza.core.protocol.packet

import java.io.Closeable
import okio.Buffer
import okio.BufferedSink
import okio.Sink
import okio.blackholeSink

/**
 * Encoder to be used with [okio.Sink]. Takes a raw byte packet and appends protocol overhead. See below for detail.
 *
 * The encoder supports 1, 2 or 4 byte sizes, configured by the constructor parameter `sizeBytes`.
 *
 * A packet consists of the optional start byte, the size (`sizeBytes` bytes), the payload and one checksum byte.
 * The size is the total size of the packet, including the start byte and the checksum byte.
 *
 * The checksum of the packet is one unsigned byte which is the sum of the start byte, the size bytes and all payload bytes.
 * The total overhead is `sizeBytes + 1` bytes without a start byte and `sizeBytes + 2` bytes with one.
 *
 * `maxPacketSize` defaults to 2^n_bits - 1 where n_bits is the size of the size bytes.
 */
class EncoderSink(
    private val actualSink: BufferedSink,
    private val startByte: UByte?,
    private val sizeBytes: Int,
    private val maxPacketSize: Long = ((1L shl sizeBytes * 8)) - 1L
) : ForwardingSink(actualSink), Closeable {
    private var size: ULong = 0u
    private var checksum: UByte = 0u
    private val blackhole: Sink = blackholeSink()
    private val tempBuffer: Buffer = Buffer()

    init {
        startPacket()
    }

    /**
     * Resets the internal sink and returns the encoder into a state where it is ready to be used.
     */
    fun startPacket() {
        // Discard all written bytes if the packet was not completed before the user decided to write a new package.
        tempBuffer.readAll(blackhole)

        if (startByte == null) {
            // Size starts at the overhead, so an empty payload already counts sizeBytes + 1 (or +
            // 2 with a start byte).
            size = this.sizeBytes.toULong() + 1u
            checksum = 0u
        } else {
            size = this.sizeBytes.toULong() + 2u
            checksum = startByte
        }
    }

    /**
     * Finishes this packet, calculates checksums and writes the bytes to the underlying sink.
     */
    fun endPacket(): ULong {
        // Strictly below maxPacketSize, matching the decoder, which rejects size >= maxPacketSize.
        require(size < maxPacketSize.toUInt()) {
            "Size of packet is bigger than configured \"maxPacketSize\". Max: $maxPacketSize. Size: $size"
        }
        if (startByte != null) {
            actualSink.writeByte(startByte.toInt())
        }
        when (sizeBytes) {
            1 -> {
                checksum = (checksum + size.toUByte()).toUByte()
                actualSink.writeByte(size.toInt())
            }
            2 -> {
                val firstByte = (size and 0xff00u) shr 8
                val secondByte = (size and 0x00ffu)
                checksum = (checksum + firstByte.toUByte()).toUByte()
                checksum = (checksum + secondByte.toUByte()).toUByte()
                // writeShort and writeInt are big-endian, matching the decoder's readShort and
                // readInt.
                actualSink.writeShort(size.toInt())
            }
            4 -> {
                val firstByte = (size and 0xff000000u) shr 24
                val secondByte = (size and 0x00ff0000u) shr 16
                val thirdByte = (size and 0xff00u) shr 8
                val fourthByte = (size and 0x00ffu)
                checksum = (checksum + firstByte.toUByte()).toUByte()
                checksum = (checksum + secondByte.toUByte()).toUByte()
                checksum = (checksum + thirdByte.toUByte()).toUByte()
                checksum = (checksum + fourthByte.toUByte()).toUByte()
                actualSink.writeInt(size.toInt())
            }
        }
        // Payload goes out only now, after the size is known, because the size field comes before
        // it.
        actualSink.writeAll(tempBuffer)
        actualSink.writeByte(checksum.toInt())
        return size
    }

    /**
     * Size and checksum are updated from the bytes before they are moved, since tempBuffer.write
     * drains the source.
     */
    override fun write(source: Buffer, byteCount: Long) {
        size += byteCount.toULong()
        var readSoFar = 0
        val cursor = source.readUnsafe()
        // The cursor walks the source's segments in place, so the checksum is computed without
        // copying the bytes.
        cursor.next()
        // Segments are summed only up to byteCount, so bytes past byteCount stay out of the
        // checksum.
        while (readSoFar < byteCount) {
            val thisSegmentStart = cursor.start
            val thisSegmentEnd = minOf(cursor.end.toLong(), cursor.start + byteCount - readSoFar).toInt()
            for (i in thisSegmentStart until thisSegmentEnd) {
                checksum = (checksum + cursor.data!![i].toUByte()).toUByte()
            }
            readSoFar += thisSegmentEnd - thisSegmentStart
            cursor.next()
        }
        // Keep the payload until the packet is finished
        tempBuffer.write(source, byteCount)
    }
}

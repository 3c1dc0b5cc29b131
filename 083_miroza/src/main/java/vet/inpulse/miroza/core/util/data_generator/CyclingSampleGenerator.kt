package vet.inpulse.miroza.core.util.data_generator

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import okio.Buffer
import okio.BufferedSource

/**
 * Replays a stream of length-prefixed messages in a loop: each message is a 4-byte big-endian
 * length followed by that many bytes, decoded by readNextChunk into samples.
 */
class CyclingSampleGenerator<T>(
    rawSource: BufferedSource,
    private val readNextChunk: (BufferedSource) -> List<T>,
) : SampleGenerator<T> {
    // The whole raw source, read into memory once and replayed from the start on each cycle
    private val buffer: Buffer by lazy {
        val buffer = Buffer()
        rawSource.readAll(buffer)
        buffer
    }

    private var peeked: BufferedSource? = null
    private val singleMessageBuffer = Buffer()
    /**
     * Samples beyond the 50th from a single chunk are dropped, not queued.
     */
    private val deserializedSamples = Channel<T>(
        capacity = 50,
        onBufferOverflow = BufferOverflow.DROP_LATEST,
    )

    private fun useBuffer(): BufferedSource {
        peeked?.let {
            if (!it.exhausted()) {
                return it
            }
        }
        // Else, our peeked buffer is null or exhausted, so we need to create a new one
        val newBuffer = Buffer()
        // Copies the whole source so the in-memory buffer itself is never consumed and can be
        // replayed.
        buffer.peek().readAll(newBuffer)
        peeked = newBuffer
        return newBuffer
    }

    private fun nextSampleFromChannel(): T? {
        val first = deserializedSamples.tryReceive()
        return first.getOrNull()
    }

    private fun nextSampleOrNull(buffer: BufferedSource): T? {
        nextSampleFromChannel()?.let {
            return it
        }

        // We need to fill the channel up with T values
        val length = buffer.readInt()
        singleMessageBuffer.clear()
        // Reads at most length bytes; the buffer is cleared first so leftovers from a short decode
        // don't leak into the next chunk.
        buffer.read(singleMessageBuffer, length.toLong())
        readNextChunk(singleMessageBuffer).forEach { deserializedSamples.trySend(it) }

        return nextSampleFromChannel()
    }

    override fun nextSample(): T {
        // A null here means the decoded chunk held no samples; the retry restarts from the
        // beginning, and an error is thrown if that yields nothing too.
        return nextSampleOrNull(useBuffer()) ?: run {
            reset()
            nextSampleOrNull(useBuffer()) ?: error("Buffer has no data on it")
        }
    }

    override fun reset() {
        peeked = null
    }
}

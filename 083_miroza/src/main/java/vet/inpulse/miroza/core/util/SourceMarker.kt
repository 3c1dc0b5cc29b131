package vet.inpulse.miroza.core.util

import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.Source
import okio.Timeout
import okio.buffer

/**
 * Wraps a [Source] so that a position of the buffered source returned by [source] can be marked
 * and later returned to with [reset]. Positions are stream offsets counted from the first byte of
 * the wrapped source. Bytes read after the mark are kept in memory so they can be read again.
 */
class SourceMarker(source: Source) {
    private val markSource = MarkSource(source)
    private val userSource: BufferedSource = markSource.buffer()

    /**
     * The buffered source to read through; its reads are what [mark] and [reset] refer to.
     */
    fun source(): BufferedSource = userSource

    /**
     * Marks the current read position of [source] and returns it. Returning to it with [reset]
     * stays possible while at most [readLimit] bytes have been read past the mark.
     */
    fun mark(readLimit: Long): Long {
        require(readLimit >= 0L) { "readLimit < 0: $readLimit" }
        // Bytes the buffered source read ahead are not consumed yet, so its position is behind
        // the wrapped source by the size of its buffer.
        val userOffset = markSource.offset - userSource.buffer.size
        markSource.setMark(userOffset, userSource.buffer)
        // Saturate instead of adding, so a huge readLimit can't overflow: offset 10 with readLimit
        // Long.MAX_VALUE gives a limit of Long.MAX_VALUE, not a negative one.
        markSource.limit = if (Long.MAX_VALUE - userOffset < readLimit) Long.MAX_VALUE else userOffset + readLimit
        return userOffset
    }

    /**
     * Moves the read position of [source] back (or forward) to [userOffset], which must lie between
     * the current mark and the furthest byte read since.
     */
    fun reset(userOffset: Long) {
        markSource.rewindTo(userOffset)
        // The read-ahead bytes are also held in the kept copy, so dropping them loses nothing;
        // reads then resume from the new offset.
        userSource.buffer.clear()
    }

    private class MarkSource(private val upstream: Source) : Source {
        /** Stream offset of the next byte this source returns. */
        var offset = 0L

        /** Stream offset of the first kept byte, or -1 when nothing is marked. */
        private var mark = -1L

        /** Offset past which reading from upstream drops the mark. */
        var limit = Long.MAX_VALUE

        /** Bytes from [mark] up to the furthest offset read from upstream. */
        private val kept = Buffer()

        private val furthest: Long
            get() = mark + kept.size

        fun setMark(userOffset: Long, readAhead: Buffer) {
            // The mark only moves inside the kept bytes, so nothing has to be copied.
            if (mark != -1L && mark <= userOffset && userOffset <= furthest) {
                // The kept bytes already cover the new mark: drop the ones before it.
                kept.skip(userOffset - mark)
            } else {
                // Keep what the reader buffered ahead, followed by any kept bytes not yet
                // returned again.
                val newKept = Buffer()
                readAhead.copyTo(newKept, 0L, readAhead.size)
                // The read-ahead covers userOffset up to offset, and the kept bytes from offset up
                // to furthest follow it, so the new copy stays contiguous from the new mark.
                if (mark != -1L && offset < furthest && offset >= mark) {
                    kept.copyTo(newKept, offset - mark, furthest - offset)
                }
                kept.clear()
                kept.writeAll(newKept)
            }
            mark = userOffset
        }

        fun rewindTo(userOffset: Long) {
            if (mark == -1L || userOffset < mark || userOffset > furthest) {
                throw IOException("cannot reset to $userOffset: mark is ${if (mark == -1L) "not set" else "$mark..$furthest"}")
            }
            offset = userOffset
        }

        override fun read(sink: Buffer, byteCount: Long): Long {
            if (byteCount == 0L) return 0L
            // Bytes read again after a reset come from the kept copy first.
            if (mark != -1L && offset < furthest) {
                val count = minOf(byteCount, furthest - offset)
                kept.copyTo(sink, offset - mark, count)
                offset += count
                return count
            }
            // Checked only before a new upstream read, so one read may run past the limit; the
            // mark is dropped on the next upstream read.
            if (mark != -1L && offset > limit) {
                // Read past the limit: the mark can't be returned to anymore.
                mark = -1L
                kept.clear()
            }
            val chunk = Buffer()
            // Read into a separate buffer first so the bytes can be copied into the kept copy
            // before being moved into sink.
            val count = upstream.read(chunk, byteCount)
            if (count == -1L) return -1L
            if (mark != -1L) {
                chunk.copyTo(kept, 0L, count)
            }
            offset += count
            sink.write(chunk, count)
            return count
        }

        override fun timeout(): Timeout = upstream.timeout()

        override fun close() = upstream.close()
    }
}

package vet.inpulse.krafiks.glutils

import java.nio.ByteBuffer
import java.nio.ByteOrder

@PublishedApi
internal class ByteBufferPool(initialCapacity: Int = 1024) {
    // Reused staging buffer, always a direct buffer in native byte order
    @PublishedApi
    internal var staging: ByteBuffer = ByteBuffer.allocateDirect(initialCapacity)
        .order(ByteOrder.nativeOrder())

    /** Ensures the staging buffer can hold [minBytes] total, growing if necessary, and resets position. */
    fun acquire(minBytes: Int): ByteBuffer {
        if (staging.capacity() < minBytes) {
            val newCapacity = maxOf(minBytes, staging.capacity() * 2)
            staging = ByteBuffer.allocateDirect(newCapacity).order(ByteOrder.nativeOrder())
        }
        staging.clear()
        // Limit is capped at minBytes so a later flip or read sees only the requested span.
        staging.limit(minBytes)
        return staging
    }

    /** Grows the pool keeping existing data, returns a buffer ready for putFloat at current position. */
    fun growWithCopy(minBytes: Int): ByteBuffer {
        val old = staging
        if (old.capacity() - old.position() >= minBytes) {
            old.limit(old.capacity())
            return old
        }

        // Growth is at least the old capacity plus minBytes, so the copied bytes still leave
        // minBytes free after the write position.
        val newCapacity = maxOf(old.capacity() + minBytes, old.capacity() * 2)
        val newBuf = ByteBuffer.allocateDirect(newCapacity).order(ByteOrder.nativeOrder())
        // Flip makes put copy only bytes written so far; newBuf then sits just past them for
        // further putFloat calls.
        old.flip() // limit = position, position = 0
        newBuf.put(old)
        staging = newBuf
        return newBuf
    }

    /** Release internal staging buffer to free memory. */
    fun release() {
        // Zero capacity means the next acquire with any positive size reallocates.
        staging = ByteBuffer.allocateDirect(0)
    }

    /** Clear the buffer (position = 0, limit = capacity). */
    fun clear() {
        staging.clear()
    }
}

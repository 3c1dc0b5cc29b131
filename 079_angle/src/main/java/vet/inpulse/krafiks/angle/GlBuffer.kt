/*
 * Wraps one GL buffer object that is created at construction and deleted by close. Callers bind it
 * to target first, because every upload acts on whichever buffer is bound there. Array and
 * kotlinx-io data is first copied into pool buffers, then sent with glBufferData or
 * glBufferSubData. sizeBytes records the store size, so a full upload reuses a store that is large
 * enough instead of reallocating.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.MemorySegment
import java.nio.ByteBuffer

import kotlinx.io.Buffer
import kotlinx.io.UnsafeIoApi
import kotlinx.io.unsafe.UnsafeBufferOperations

import vet.inpulse.krafiks.glutils.ByteBufferPool

class GlBuffer internal constructor(
    val target: UInt,
    private val pool: ByteBufferPool = ByteBufferPool(),
) : AutoCloseable {
    /**
     * GL name returned by glGenBuffers; zero is never a valid buffer name, so zero signals
     * failure.
     */
    val handle: UInt
    /**
     * Store size in bytes, changed only by allocate or by a full upload that outgrows it.
     */
    var sizeBytes: Int = 0
        private set

    init {
        val buf = UIntArray(1)
        GLES30.glGenBuffers(1, buf)
        handle = if (buf[0] != 0u) buf[0] else error("glGenBuffers failed")
    }

    fun bind() {
        GLES30.glBindBuffer(target, handle)
    }

    fun unbind() {
        GLES30.glBindBuffer(target, 0u)
    }

    fun bindBase(bindingIndex: Int) {
        GLES30.glBindBufferBase(target, bindingIndex.toUInt(), handle)
    }

    // 0x88E0u is GL_STREAM_DRAW
    fun upload(data: FloatArray, usage: UInt = 0x88E0u) {
        val bytes = data.size * Float.SIZE_BYTES
        val bb = pool.acquire(bytes)
        bb.asFloatBuffer().put(data)
        // MemorySegment.ofBuffer spans position to limit, and the float view wrote through its own
        // position, so the position is reset to the start.
        bb.position(0)
        // If the data fits, the store is orphaned at its current size and the data is written at
        // offset 0, so sizeBytes keeps its value. For example, with sizeBytes 400, 100 floats (400
        // bytes) take this path, while 101 floats (404 bytes) reallocate and set sizeBytes to 404.
        if (bytes <= sizeBytes) {
            GLES30.glBufferData(target, sizeBytes.toLong(), MemorySegment.NULL, usage)
            GLES30.glBufferSubData(target, 0, bytes.toLong(), MemorySegment.ofBuffer(bb))
        } else {
            GLES30.glBufferData(target, bytes.toLong(), MemorySegment.ofBuffer(bb), usage)
            sizeBytes = bytes
        }
    }

    fun upload(data: IntArray, usage: UInt = 0x88E0u) {
        val bytes = data.size * Int.SIZE_BYTES
        val bb = pool.acquire(bytes)
        bb.asIntBuffer().put(data)
        bb.position(0)
        if (bytes <= sizeBytes) {
            GLES30.glBufferData(target, sizeBytes.toLong(), MemorySegment.NULL, usage)
            GLES30.glBufferSubData(target, 0, bytes.toLong(), MemorySegment.ofBuffer(bb))
        } else {
            GLES30.glBufferData(target, bytes.toLong(), MemorySegment.ofBuffer(bb), usage)
            sizeBytes = bytes
        }
    }

    fun upload(data: ByteBuffer, usage: UInt = 0x88E0u) {
        val bytes = data.remaining()
        if (bytes <= sizeBytes) {
            GLES30.glBufferData(target, sizeBytes.toLong(), MemorySegment.NULL, usage)
            GLES30.glBufferSubData(target, 0, bytes.toLong(), MemorySegment.ofBuffer(data))
        } else {
            GLES30.glBufferData(target, bytes.toLong(), MemorySegment.ofBuffer(data), usage)
            sizeBytes = bytes
        }
    }

    /**
     * Reserves an uninitialized store of exactly this many bytes, dropping the old contents;
     * sizeBytes follows even if the new size is smaller.
     */
    fun allocate(bytes: Int, usage: UInt = 0x88E0u) {
        GLES30.glBufferData(target, bytes.toLong(), MemorySegment.NULL, usage)
        sizeBytes = bytes
    }

    /**
     * Never resizes: offsetBytes plus the data length must stay within the current store, as GL
     * requires.
     */
    fun uploadSub(data: FloatArray, offsetBytes: Int = 0) {
        val bytes = data.size * Float.SIZE_BYTES
        val bb = pool.acquire(bytes)
        bb.asFloatBuffer().put(data)
        bb.position(0)
        GLES30.glBufferSubData(target, offsetBytes.toLong(), bytes.toLong(), MemorySegment.ofBuffer(bb))
    }

    fun uploadSub(data: ByteBuffer, offsetBytes: Int = 0) {
        GLES30.glBufferSubData(target, offsetBytes.toLong(), data.remaining().toLong(), MemorySegment.ofBuffer(data))
    }

    @OptIn(UnsafeIoApi::class)
    fun upload(data: Buffer, usage: UInt = 0x88E0u) {
        val totalBytes = data.size.toInt()
        val bb = pool.acquire(totalBytes)
        // copy the buffer segment by segment, consuming it
        while (!data.exhausted()) {
            UnsafeBufferOperations.readFromHead(data) { bytes, start, end ->
                bb.put(bytes, start, end - start)
                end - start
            }
        }
        // flip sets the limit to the number of bytes copied and the position to 0, so only the
        // copied bytes are uploaded.
        bb.flip()
        if (totalBytes <= sizeBytes) {
            GLES30.glBufferData(target, sizeBytes.toLong(), MemorySegment.NULL, usage)
            GLES30.glBufferSubData(target, 0, totalBytes.toLong(), MemorySegment.ofBuffer(bb))
        } else {
            GLES30.glBufferData(target, totalBytes.toLong(), MemorySegment.ofBuffer(bb), usage)
            sizeBytes = totalBytes
        }
    }

    @OptIn(UnsafeIoApi::class)
    fun uploadSub(data: Buffer, offsetBytes: Int = 0) {
        val totalBytes = data.size.toInt()
        val bb = pool.acquire(totalBytes)
        // copy the buffer segment by segment, consuming it
        while (!data.exhausted()) {
            UnsafeBufferOperations.readFromHead(data) { bytes, start, end ->
                bb.put(bytes, start, end - start)
                end - start
            }
        }
        bb.flip()
        GLES30.glBufferSubData(target, offsetBytes.toLong(), totalBytes.toLong(), MemorySegment.ofBuffer(bb))
    }

    override fun close() {
        // handle keeps its value after deletion, so the object must not be used again.
        val ids = UIntArray(1)
        ids[0] = handle
        GLES30.glDeleteBuffers(1, ids)
    }
}

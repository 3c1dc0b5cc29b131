package vet.inpulse.krafiks.angle

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Returns null for a NULL pointer; otherwise reads a NUL-terminated ASCII string, scanning at most
 * maxSize bytes (1 MiB by default).
 */
internal fun MemorySegment.readCStringAscii(offset: Long = 0L, maxSize: Long = 1048576): String? =
    if (this != MemorySegment.NULL)
        /**
         * Native pointers arrive as zero-length segments, so they must be resized before any read
         * is allowed.
         */
        this.reinterpret(maxSize)
            .getString(offset, Charsets.US_ASCII)
    else null

/**
 * Copies a Kotlin int array into arena memory that lives as long as the arena; a null array maps
 * to NULL, as for optional attribute lists.
 */
internal fun Arena.allocateFromIntArray(array: IntArray?): MemorySegment {
    return if (array != null) {
        val seg = this.allocate(ValueLayout.JAVA_INT, array.size.toLong())
        MemorySegment.copy(array, 0, seg, ValueLayout.JAVA_INT, 0, array.size)
        seg
    } else MemorySegment.NULL
}

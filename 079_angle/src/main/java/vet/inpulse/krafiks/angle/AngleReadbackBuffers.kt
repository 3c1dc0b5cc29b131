package vet.inpulse.krafiks.angle

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

/** Rotating set of off-heap buffers used for pixel readback. */
internal class AngleReadbackBuffers(
    var buffers: Int,
) {
    /**
     * There are three parallel lists with one slot per buffer. A null arena or segment means that
     * slot has never been allocated.
     */
    private val arenas = MutableList<Arena?>(buffers) { null }
    private val segments = MutableList<MemorySegment?>(buffers) { null }
    private val capacities = MutableList<Int>(buffers) { 0 }

    private var index: Int = 0

    /**
     * This throws if ensure has not yet run for the current slot.
     */
    val current: MemorySegment
        get() = segments[index]!!

    fun swap() {
        // The slots rotate in order, e.g. with 3 buffers: 0, 1, 2, 0.
        index = (index + 1) % buffers
    }

    fun alloc() {
        require(buffers <= 64) { "Too many readback buffers: $buffers" }
        buffers++
        if (buffers > arenas.size) {
            arenas.add(null)
            segments.add(null)
            capacities.add(0)
        }
    }

    fun dealloc() {
        buffers--
    }

    fun ensure(byteSize: Int) {
        val arena = arenas[index]
        val capacity = capacities[index]
        // Buffers only grow. A smaller request reuses the existing segment, so current may be
        // larger than byteSize.
        if (byteSize <= capacity) return
        // Closing the old arena invalidates the old segment before it is replaced.
        arena?.close()
        val a = Arena.ofShared()
        segments[index] = a.allocate(byteSize.toLong())
        arenas[index] = a
        capacities[index] = byteSize
    }

    fun close() {
        arenas.forEachIndexed { i, arena ->
            arena?.close()
            arenas[i] = null
        }
        segments.forEachIndexed { i, _ ->
            segments[i] = null
        }
        capacities.forEachIndexed { i, _ ->
            capacities[i] = 0
        }
    }
}

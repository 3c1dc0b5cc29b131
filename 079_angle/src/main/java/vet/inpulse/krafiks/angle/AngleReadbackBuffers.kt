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

    /** Arenas replaced by a larger allocation while a published frame still read their segment. */
    private val retired = mutableListOf<Pair<Arena, MemorySegment>>()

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

    /**
     * [inUse] tells whether a published frame still reads a segment; such a segment's arena is
     * closed only by a later call that finds it unused, or by close.
     */
    fun ensure(byteSize: Int, inUse: (MemorySegment) -> Boolean = { false }) {
        retired.removeAll { (oldArena, oldSegment) ->
            val unused = !inUse(oldSegment)
            if (unused) oldArena.close()
            unused
        }
        val arena = arenas[index]
        val capacity = capacities[index]
        // Buffers only grow. A smaller request reuses the existing segment, so current may be
        // larger than byteSize.
        if (byteSize <= capacity) return
        if (arena != null) {
            val oldSegment = segments[index]!!
            if (inUse(oldSegment)) retired.add(arena to oldSegment) else arena.close()
        }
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
        retired.forEach { it.first.close() }
        retired.clear()
    }
}

/*
 * Keeps one reusable staging buffer from its own allocator, grows it on demand in
 * useStagingBuffer, and releases the allocator on close.
 */
package vet.inpulse.krafiks.wgpu

import ffi.MemoryAllocator
import ffi.MemoryBuffer

data class StagingBufferContext(
    var allocator: MemoryAllocator = MemoryAllocator(),
    var stagingBufferSize: ULong = 1024u,
    var stagingBuffer: MemoryBuffer = allocator.allocateBuffer(stagingBufferSize),
) : AutoCloseable {
    fun useStagingBuffer(size: ULong, block: (MemoryBuffer) -> Unit) {
        if (stagingBufferSize < size) {
            // Growth is at least twofold: with a size of 1024, a request of 1500 gives 2048, and a
            // request of 5000 gives 5000.
            val newSize = maxOf(size, stagingBufferSize * 2u)
            stagingBufferSize = newSize
            allocator.close()
            allocator = MemoryAllocator()
            stagingBuffer = allocator.allocateBuffer(newSize)
        }
        block(stagingBuffer)
    }

    override fun close() {
        allocator.close()
    }
}

/*
 * Lets the caller write data into a native temp buffer through its own lambda, then queues a GPU
 * write of contentLength bytes from that buffer at bufferOffset.
 */
package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress
import ffi.MemoryBuffer
import io.dalbeto.wgpu.wgpuQueueWriteBuffer

class GpuBufferRawUpload(
    private val fillBuffer: (MemoryBuffer.() -> Unit),
    private val queue: JvmNativeAddress,
    private val gpuBuffer: GpuBuffer,
    private val bufferOffset: Int,
    private val contentLength: Int,
) : (MemoryBuffer) -> Unit {

    override fun invoke(tempBuffer: MemoryBuffer) {
        // This runs before the queue write so that the temp buffer already holds the data when its
        // handler is passed on.
        fillBuffer.invoke(tempBuffer)

        wgpuQueueWriteBuffer(queue, gpuBuffer.buffer, bufferOffset.toULong(), tempBuffer.handler, contentLength.toULong())
    }

}

package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress
import ffi.MemoryBuffer
import io.dalbeto.wgpu.wgpuQueueWriteBuffer
import kotlinx.io.Buffer
import kotlinx.io.unsafe.UnsafeBufferOperations
import kotlin.math.min

/**
 * Copies copyLength bytes from contents into a native temp buffer, then queues a GPU
 * write of contentLength bytes starting at bufferOffset.
 */
class GpuBufferContentsUpload(
    private val queue: JvmNativeAddress,
    private val gpuBuffer: GpuBuffer,
    private val bufferOffset: Int,
    private val contentLength: Int,
    private val copyLength: Int,
    private val contents: Buffer,
) : (MemoryBuffer) -> Unit {

    override fun invoke(tempBuffer: MemoryBuffer) {
        var read = 0

        // Copy the contents segment by segment into the temporary native buffer
        while (read < copyLength) {
            // Each call consumes toRead bytes from the head segment; the loop continues across
            // segments until copyLength bytes are copied.
            UnsafeBufferOperations.readFromHead(contents) { data, startIdx, endIdx ->
                val toRead = min(endIdx - startIdx, copyLength - read)
                tempBuffer.writeBytes(data, startIdx.toULong(), read.toULong(), toRead.toULong())
                read += toRead
                toRead
            }
        }

        // Uploads contentLength bytes, which may differ from the copyLength copied above.
        wgpuQueueWriteBuffer(queue, gpuBuffer.buffer, bufferOffset.toULong(), tempBuffer.handler, contentLength.toULong())
    }

}

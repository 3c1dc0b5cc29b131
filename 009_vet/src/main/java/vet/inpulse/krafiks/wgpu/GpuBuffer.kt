/*
 * Wraps a WebGPU buffer with creation, optional initial contents written through a range that is
 * mapped at creation, asynchronous mapping, and uploads through the device queue. The upload,
 * tryUpload and uploadBuffer methods all lead to tryUploadRaw. It checks bounds, fills a staging
 * buffer from the StagingBufferContext and queues a write into the native buffer. When the bounds
 * check fails, the upload methods resize the buffer and try once more. Reading or writing through
 * a mapping needs this order: mapAsync, wait for the Deferred, getMappedRange, then unmap. The
 * isMapped flag is shared between the map callback and unmap.
 */
package vet.inpulse.krafiks.wgpu

import ffi.MemoryAllocator
import ffi.MemoryBuffer

import io.dalbeto.wgpu.WGPUBuffer
import io.dalbeto.wgpu.WGPUBufferDescriptor
import io.dalbeto.wgpu.WGPUBufferMapCallback
import io.dalbeto.wgpu.WGPUBufferMapCallbackInfo
import io.dalbeto.wgpu.WGPUDevice
import io.dalbeto.wgpu.WGPUQueue
import io.dalbeto.wgpu.wgpuBufferGetMappedRange
import io.dalbeto.wgpu.wgpuBufferMapAsync
import io.dalbeto.wgpu.wgpuBufferRelease
import io.dalbeto.wgpu.wgpuBufferUnmap
import io.dalbeto.wgpu.wgpuDeviceCreateBuffer
import io.dalbeto.wgpu.wgpuQueueWriteBuffer

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.io.Buffer

/**
 * Built only through create. The buffer and size fields are var because resize swaps in a new
 * native buffer and releases the old one, so a WGPUBuffer handle read earlier then points to
 * released memory.
 */
class GpuBuffer private constructor(
    var buffer: WGPUBuffer,
    var size: ULong,
    val usage: Set<BufferUsage>,
    val stagingBufferContext: StagingBufferContext,
) : AutoCloseable {

    companion object {

        /**
         * The descriptor lives in a scoped allocator that is closed when use returns. Size must be
         * a multiple of 4: 12 passes, while 10 throws IllegalArgumentException before any native
         * call.
         */
        fun create(
            device: WGPUDevice,
            size: ULong,
            usage: Set<BufferUsage>,
            label: String? = null,
            stagingBufferContext: StagingBufferContext? = null,
            initialData: ((MemoryBuffer) -> Unit)? = null,
        ): GpuBuffer {
            return MemoryAllocator().use { scope ->
                require(size % 4u == 0uL) {
                    "Size must be multiple of 4. size=$size"
                }
                val wgpuBufferDescriptor = WGPUBufferDescriptor.allocate(scope).apply {
                    if (label != null)
                        this.label.setLabel(scope, label)
                    this.size = size
                    this.usage = usage.toWgpu()
                    // Mapped-at-creation is requested only when initial data is given, so the
                    // range fetched below is available without calling mapAsync.
                    if (initialData != null)
                        mappedAtCreation = true

                }

                val buf = wgpuDeviceCreateBuffer(device, wgpuBufferDescriptor) ?: throw IllegalStateException(
                    "could not create WGPUBuffer. size=${size}, usage=${usage}, label=${label}",
                )

                // The callback writes through a MemoryBuffer covering the whole size, and the
                // buffer is unmapped right after, so a new GpuBuffer starts with isMapped false.
                if (initialData != null) {
                    val mapBuffer = wgpuBufferGetMappedRange(buf, 0uL, size)
                        ?: throw IllegalStateException("could not map WGPUBuffer.")

                    initialData(MemoryBuffer(mapBuffer, size))
                    wgpuBufferUnmap(buf)
                }
                // If the caller passes no context, each buffer gets its own StagingBufferContext.
                GpuBuffer(
                    buffer = buf,
                    size = size,
                    usage = usage,
                    stagingBufferContext = stagingBufferContext
                        ?: StagingBufferContext()
                )
            }
        }

        /**
         * The size comes from the whole array at 4 bytes per float, while offset and length choose
         * which floats are copied to byte 0. For example, 6 floats give a 24-byte buffer even when
         * length is 2.
         */
        fun create(
            device: WGPUDevice,
            usage: Set<BufferUsage>,
            initialData: FloatArray,
            offset: Int = 0,
            length: Int = initialData.size,
            label: String? = null,
            stagingBufferContext: StagingBufferContext? = null,
        ): GpuBuffer =
            create(
                device = device,
                size = (initialData.size * 4).toULong(),
                usage = usage,
                label = label,
                stagingBufferContext = stagingBufferContext,
                initialData = { buffer ->
                    buffer.writeFloats(
                        initialData,
                        offset.toULong(),
                        0uL,
                        length.toULong(),
                    )
                },
            )

        /**
         * writeShorts copies length shorts from the array, starting at offset, to the start of the
         * mapped range.
         */
        fun create(
            device: WGPUDevice,
            usage: Set<BufferUsage>,
            initialData: ShortArray,
            offset: Int = 0,
            length: Int = initialData.size,
            label: String? = null,
            stagingBufferContext: StagingBufferContext? = null,
        ): GpuBuffer =
            create(
                device = device,
                size = (initialData.size * 4).toULong(),
                usage = usage,
                label = label,
                stagingBufferContext = stagingBufferContext,
                initialData = { buffer ->
                    buffer.writeShorts(
                        initialData,
                        offset.toULong(),
                        0uL,
                        length.toULong(),
                    )
                },
            )
    }

    /**
     * Backed by an atomicfu atomic. The mapAsync callback sets it and unmap clears it.
     */
    var isMapped: Boolean by atomic(false)

    /**
     * The Deferred completes with true only when the callback reports status 1. Any other status
     * completes it with false and leaves isMapped false. The callback objects come from the
     * caller's allocator, so that allocator has to stay open until the Deferred completes.
     */
    fun mapAsync(allocator: MemoryAllocator): Deferred<Boolean> {
        val def = CompletableDeferred<Boolean>()

        val callback = WGPUBufferMapCallback.allocate(allocator) { status, _, _, _ ->
            isMapped = status == 1u
            def.complete(status == 1u)
        }

        val callbackInfo = WGPUBufferMapCallbackInfo.allocate(allocator).apply {
            this.callback = callback
            this.userdata2 = allocator.bufferOfAddress(callback.handler).handler
        }

        // Map mode follows the buffer's usage: 1 = read, 2 = write.
        var mode = 0uL
        // With both MapRead and MapWrite the mode becomes 3. With neither it stays 0.
        if (usage.contains(BufferUsage.MapRead))
            mode = mode or 1uL
        if (usage.contains(BufferUsage.MapWrite))
            mode = mode or 2uL

        wgpuBufferMapAsync(buffer, mode, 0uL, size, callbackInfo)
        return def
    }

    /**
     * Meaningful only after a mapping has succeeded. A null range from the native call throws
     * NullPointerException through the !! operator.
     */
    fun getMappedRange(): MemoryBuffer {
        val mapped = wgpuBufferGetMappedRange(buffer, 0uL, size)!!
        return MemoryBuffer(mapped, size)
    }

    /**
     * Guarded by isMapped, so a second call, or a call on an unmapped buffer, does nothing.
     */
    fun unmap() {
        if (isMapped) {
            wgpuBufferUnmap(buffer)
            isMapped = false
        }
    }

    /**
     * Makes an empty buffer of newSize with the same usage, then releases the old handle. Existing
     * contents are not copied. The temporary GpuBuffer wrapper is dropped once its handle is
     * taken.
     */
    fun resize(device: WGPUDevice, newSize: ULong) {
        MemoryAllocator().use {
            val newBuffer = create(
                device = device,
                size = newSize,
                usage = usage,
            )

            wgpuBufferRelease(buffer)
            buffer = newBuffer.buffer
            size = newSize
        }
    }

    /**
     * All lengths and offsets here are bytes. The lambda copies contentLength bytes from contents,
     * starting at contentOffset, into the staging buffer at 0.
     */
    fun tryUpload(
        queue: WGPUQueue,
        contents: ByteArray,
        contentOffset: Int,
        contentLength: Int,
        bufferOffset: Int,
    ): Boolean =
        tryUploadRaw(queue, contentLength, bufferOffset) { tempBuffer ->
            tempBuffer.writeBytes(
                contents,
                contentOffset.toULong(),
                0uL,
                contentLength.toULong(),
            )
        }

    fun upload(
        device: WGPUDevice,
        queue: WGPUQueue,
        contents: ByteArray,
        contentOffset: Int,
        contentLength: Int,
        bufferOffset: Int,
    ) {
        // Example: with size 16, bufferOffset 8 and contentLength 12, the end is 20, which is more
        // than 16. The buffer is resized to 20 and the second try fits.
        if (!tryUpload(
                queue = queue,
                contents = contents,
                contentOffset = contentOffset,
                contentLength = contentLength,
                bufferOffset = bufferOffset,
            )
        ) {
            resize(
                device = device,
                newSize = (bufferOffset + contentLength).toULong(),
            )
            tryUpload(
                queue = queue,
                contents = contents,
                contentOffset = contentOffset,
                contentLength = contentLength,
                bufferOffset = bufferOffset,
            )
        }
    }

    fun tryUpload(
        queue: WGPUQueue,
        contents: FloatArray,
        contentOffset: Int,
        contentLength: Int,
        bufferOffset: Int,
    ): Boolean =
        // The staging length is in bytes, the content length in floats.
        tryUploadRaw(queue, contentLength * 4, bufferOffset) { tempBuffer ->
            tempBuffer.writeFloats(
                contents,
                contentOffset.toULong(),
                0uL,
                contentLength.toULong(),
            )
        }

    fun upload(
        device: WGPUDevice,
        queue: WGPUQueue,
        contents: FloatArray,
        contentOffset: Int,
        contentLength: Int,
        bufferOffset: Int,
    ) {
        if (!tryUpload(
                queue = queue,
                contents = contents,
                contentOffset = contentOffset,
                contentLength = contentLength,
                bufferOffset = bufferOffset,
            )
        ) {
            // The new size counts bytes: 10 floats at bufferOffset 8 give 8 + 40 = 48.
            resize(
                device = device,
                newSize = (bufferOffset + contentLength * 4).toULong(),
            )
            tryUpload(
                queue = queue,
                contents = contents,
                contentOffset = contentOffset,
                contentLength = contentLength,
                bufferOffset = bufferOffset,
            )
        }
    }

    /**
     * Returns true for zero-length content without touching the queue. Returns false when
     * bufferOffset + contentLength would pass the end; an end equal to size still fits. Otherwise
     * it fills a staging buffer and queues the write.
     */
    inline fun tryUploadRaw(
        queue: WGPUQueue,
        contentLength: Int,
        bufferOffset: Int,
        crossinline fillBuffer: (MemoryBuffer) -> Unit,
    ): Boolean {
        if (contentLength == 0)
            return true
        if (bufferOffset + contentLength > size.toInt())
            return false

        // The staging buffer is valid only inside this block. The queue write is issued within it,
        // and wgpuQueueWriteBuffer copies the source data during the call.
        stagingBufferContext.useStagingBuffer(contentLength.toULong()) { tempBuffer ->
            fillBuffer(tempBuffer)
            wgpuQueueWriteBuffer(
                queue,
                buffer,
                bufferOffset.toULong(),
                tempBuffer.handler,
                contentLength.toULong(),
            )
        }
        return true
    }

    /**
     * Copies contentLength bytes from the kotlinx-io Buffer into the staging buffer at offset 0.
     */
    fun tryUploadBuffer(
        queue: WGPUQueue,
        contents: Buffer,
        contentLength: Int,
        bufferOffset: Int,
    ): Boolean =
        tryUploadRaw(queue, contentLength, bufferOffset) { tempBuffer ->
            tempBuffer.write(
                offset = 0u,
                buffer = contents,
                length = contentLength.toULong()
            )
        }

    /**
     * By default the whole Buffer is uploaded at offset 0. Buffer.size is a Long and is narrowed
     * to Int here.
     */
    fun uploadBuffer(
        device: WGPUDevice,
        queue: WGPUQueue,
        contents: Buffer,
        contentLength: Int = contents.size.toInt(),
        bufferOffset: Int = 0,
    ) {
        if (!tryUploadBuffer(
                queue = queue,
                contents = contents,
                contentLength = contentLength,
                bufferOffset = bufferOffset,
            )
        ) {
            resize(
                device = device,
                newSize = (bufferOffset + contentLength).toULong(),
            )
            tryUploadBuffer(
                queue = queue,
                contents = contents,
                contentLength = contentLength,
                bufferOffset = bufferOffset,
            )
        }
    }

    /**
     * close delegates here, so a use block on a GpuBuffer releases the current native handle,
     * including one swapped in by resize.
     */
    fun release() {
        wgpuBufferRelease(buffer)
    }

    override fun close() {
        release()
    }
}

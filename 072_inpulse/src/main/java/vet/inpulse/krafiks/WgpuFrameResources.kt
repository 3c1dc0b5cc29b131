package vet.inpulse.krafiks

import ffi.JvmNativeAddress
import vet.inpulse.krafiks.wgpu.BufferUsage
import vet.inpulse.krafiks.wgpu.GpuBuffer
import vet.inpulse.krafiks.wgpu.OffscreenRenderTarget
import vet.inpulse.krafiks.wgpu.TextureFormat

/**
 * Manages render target and readback buffers for wgpu frame capture.
 * Handles buffer resizing and swapping for double-buffered readback.
 */
class WgpuFrameResources(
    private val device: JvmNativeAddress,
    private val textureFormat: TextureFormat,
    private val sampleCount: Int = 4,
) {
    var renderTarget: OffscreenRenderTarget? = null
        private set
    /**
     * Two slots so one buffer can be read back while the other receives the next frame.
     */
    var readbackBuffers: Array<GpuBuffer?> = arrayOfNulls(2)
        private set
    var bufferIndex: Int = 0
        private set

    private var currentWidth = 0
    private var currentHeight = 0

    val currentReadbackBuffer: GpuBuffer? get() = readbackBuffers[bufferIndex]
    /**
     * With bufferIndex only 0 or 1, 1 - bufferIndex always names the other slot.
     */
    val previousReadbackBuffer: GpuBuffer? get() = readbackBuffers[1 - bufferIndex]

    fun swapBuffers() {
        bufferIndex = 1 - bufferIndex
    }

    /**
     * Ensure frame resources are allocated at the given size.
     * Returns true if resources are ready for use.
     */
    fun ensureSize(width: Int, height: Int): Boolean {
        // Create render target if needed
        if (renderTarget == null) {
            renderTarget = OffscreenRenderTarget(
                device = device,
                width = width,
                height = height,
                sampleCount = sampleCount,
                format = textureFormat.wgpu.toInt(),
            )
        }

        // Guards against a target that was not created; callers skip the frame on false.
        val target = renderTarget ?: return false

        // Create readback buffer if needed
        if (readbackBuffers[bufferIndex] == null) {
            // MapRead lets the CPU map it, CopyDst lets the texture copy write into it.
            val flags = setOf(BufferUsage.MapRead, BufferUsage.CopyDst)
            readbackBuffers[bufferIndex] = GpuBuffer.create(device, target.bufferSize.toULong(), flags)
        }

        // Resize if needed
        target.resize(width, height)
        // Read after resize, since the byte size depends on the new width and height.
        val newBufferSize = target.bufferSize.toULong()

        // Resize buffer if size changed
        readbackBuffers[bufferIndex]?.let { buffer ->
            if (newBufferSize != buffer.size) {
                buffer.resize(device, newBufferSize)
            }
        }

        currentWidth = width
        currentHeight = height
        return true
    }

    fun release() {
        renderTarget?.release()
        // Unmapped before release so a buffer still mapped for reading is not freed while mapped.
        readbackBuffers[0]?.unmap()
        readbackBuffers[0]?.release()
        readbackBuffers[1]?.unmap()
        readbackBuffers[1]?.release()
        renderTarget = null
        // Fresh nulls let the next ensureSize allocate both slots again.
        readbackBuffers = arrayOfNulls(2)
    }
}

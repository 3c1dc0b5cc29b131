package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress
import ffi.memoryScope
import io.dalbeto.wgpu.WGPUExtent3D
import io.dalbeto.wgpu.WGPURenderPassColorAttachment
import io.dalbeto.wgpu.WGPURenderPassDescriptor
import io.dalbeto.wgpu.WGPUTexelCopyBufferInfo
import io.dalbeto.wgpu.WGPUTexelCopyTextureInfo
import io.dalbeto.wgpu.wgpuCommandEncoderBeginRenderPass
import io.dalbeto.wgpu.wgpuCommandEncoderCopyTextureToBuffer
import io.dalbeto.wgpu.wgpuRenderPassEncoderEnd
import io.dalbeto.wgpu.wgpuRenderPassEncoderRelease
import io.dalbeto.wgpu.wgpuRenderPassEncoderSetViewport
import io.dalbeto.wgpu.wgpuTextureViewRelease

/**
 * Render target for off-screen rendering with WebGPU texture readback.
 *
 * This class manages a WebGPU texture for rendering, handles optional MSAA
 * multi-sampling, and provides mechanisms to copy rendered content to a
 * readable GPU buffer.
 *
 * @property width Current width of the render target in pixels
 * @property height Current height of the render target in pixels
 * @property paddedWidth Width after padding for 256-byte row alignment
 * @property paddedBytesPerRow Bytes per row after alignment padding
 * @property bufferSize Total size of staging buffer needed for readback
 */
class OffscreenRenderTarget(
    private val device: JvmNativeAddress,
    width: Int,
    height: Int,
    private val sampleCount: Int = 1,
    private val format: Int = 19,
) {
    companion object {
        // WebGPU texture usage flags
        private const val USAGE_RENDER_ATTACHMENT = 0x10
        private const val USAGE_COPY_SRC = 0x01
    }

    // Rendering resources
    private var renderTexture: WgpuTexture
    private var resolveTexture: WgpuTexture? = null
    private var drawView: JvmNativeAddress? = null
    private var resolveView: JvmNativeAddress? = null

    var width: Int = width
        private set
    var height: Int = height
        private set

    // Buffer dimension calculations
    private val bytesPerPixel: Int = 4
    private var bufferDimensions = computeBufferDimensions(width, height)

    // Public buffer properties
    val bufferSize: Long
        get() = bufferDimensions.size

    val paddedWidth: Int
        get() = bufferDimensions.paddedWidth

    val paddedBytesPerRow: Int
        get() = bufferDimensions.paddedBytesPerRow

    private data class BufferDims(
        val paddedWidth: Int,
        val paddedBytesPerRow: Int,
        val size: Long
    )

    init {
        renderTexture = createRenderTexture()
        /**
         * A resolve texture exists only when sampleCount is above 1. In that case it is the copy
         * source.
         */
        resolveTexture = if (sampleCount > 1) createResolveTexture() else null
    }

    /**
     * Checks if the texture needs to be resized for the given dimensions.
     * Reports a resize only when the width or height differs from the current one.
     *
     * @param newWidth The proposed new width
     * @param newHeight The proposed new height
     * @return true if resize is needed, false if current textures are sufficient
     */
    fun needResize(newWidth: Int, newHeight: Int): Boolean {
        // The padded buffer size and the logical dimensions are both compared, so any change of
        // width or height counts as needing a resize.
        val tempDimensions = computeBufferDimensions(newWidth, newHeight)
        return tempDimensions.size != bufferDimensions.size || newWidth != width || newHeight != height
    }

    /**
     * Resizes the render target to new dimensions.
     * Safe to call frequently as it checks if resize is actually needed.
     *
     * @param newWidth New width in pixels
     * @param newHeight New height in pixels
     */
    fun resize(newWidth: Int, newHeight: Int) {
        // Equal dimensions return early, so textures are not released and recreated. A size change
        // that keeps the same padded size still rebuilds the textures here.
        if (newWidth == width && newHeight == height) {
            return
        }

        // The old textures are released before the new dimensions are stored and new textures are
        // created from them.
        releaseTextures()

        width = newWidth
        height = newHeight
        bufferDimensions = computeBufferDimensions(newWidth, newHeight)

        // Both textures use the padded width, so the copy in copyToBuffer can cover whole padded
        // rows.
        renderTexture = createRenderTexture()
        resolveTexture = if (sampleCount > 1) createResolveTexture() else null
    }

    /**
     * Begins a render pass with configurable clear color.
     * Texture views are created internally and released in [endRenderPass].
     *
     * @param commandEncoder WebGPU command encoder for render commands
     * @param clearR Red clear value (0.0-1.0)
     * @param clearG Green clear value (0.0-1.0)
     * @param clearB Blue clear value (0.0-1.0)
     * @param clearA Alpha clear value (0.0-1.0)
     * @return Render pass encoder ready for drawing commands
     */
    fun beginRenderPass(
        commandEncoder: JvmNativeAddress,
        clearR: Double = 0.0,
        clearG: Double = 0.0,
        clearB: Double = 0.0,
        clearA: Double = 1.0
    ): JvmNativeAddress = memoryScope { scope ->
        val dv = renderTexture.view()
        val rv = resolveTexture?.view()
        drawView = dv
        resolveView = rv

        val renderPassDescriptor = WGPURenderPassDescriptor.allocate(scope).apply {
            colorAttachmentCount = 1UL
            colorAttachments = WGPURenderPassColorAttachment.allocateArray(scope, 1u) { _, attachmentMemory ->
                attachmentMemory.apply {
                    clearValue.r = clearR
                    clearValue.g = clearG
                    clearValue.b = clearB
                    clearValue.a = clearA
                    // clear on load, store on end
                    loadOp = 2u
                    storeOp = 1u
                    // WebGPU requires the depth slice to stay undefined for 2D color attachments,
                    // and that undefined value is UInt.MAX_VALUE.
                    depthSlice = UInt.MAX_VALUE
                    view = dv
                    // The resolve target is set only when multisampling is used. The MSAA samples
                    // are then resolved into the single-sample texture that is read back.
                    if (rv != null) resolveTarget = rv
                }
            }
        }

        val renderPass = checkNotNull(wgpuCommandEncoderBeginRenderPass(commandEncoder, renderPassDescriptor)) {
            "failed to begin render pass"
        }

        // The viewport covers the logical width, not the padded width, so the padding columns
        // receive only the clear color.
        wgpuRenderPassEncoderSetViewport(renderPass, 0f, 0f, width.toFloat(), height.toFloat(), 0f, 1f)

        renderPass
    }

    /**
     * Ends the render pass and releases temporary texture views.
     */
    fun endRenderPass(renderPass: JvmNativeAddress) {
        // The pass must be ended before its encoder is released. The views are released only after
        // that.
        wgpuRenderPassEncoderEnd(renderPass)
        wgpuRenderPassEncoderRelease(renderPass)
        drawView?.let { wgpuTextureViewRelease(it) }
        resolveView?.let { wgpuTextureViewRelease(it) }
        drawView = null
        resolveView = null
    }

    /**
     * Copies the rendered texture to the provided staging buffer.
     */
    fun copyToBuffer(
        commandEncoder: JvmNativeAddress,
        destinationBuffer: GpuBuffer
    ) = memoryScope { scope ->
        val sourceTexture = resolveTexture ?: renderTexture

        val source = WGPUTexelCopyTextureInfo.allocate(scope).apply {
            texture = sourceTexture.texture
            aspect = 1u
            origin.x = 0u
            origin.y = 0u
            mipLevel = 0u
        }

        val destination = WGPUTexelCopyBufferInfo.allocate(scope).apply {
            buffer = destinationBuffer.buffer
            layout.offset = 0UL
            layout.bytesPerRow = bufferDimensions.paddedBytesPerRow.toUInt()
            // rowsPerImage equals the texture height because the copy depth is a single layer.
            layout.rowsPerImage = height.toUInt()
        }

        val copySize = WGPUExtent3D.allocate(scope).apply {
            // The copy width is the padded width, matching bytesPerRow, so the buffer holds
            // bufferSize bytes with no partial rows.
            width = bufferDimensions.paddedWidth.toUInt()
            height = this@OffscreenRenderTarget.height.toUInt()
            depthOrArrayLayers = 1u
        }

        wgpuCommandEncoderCopyTextureToBuffer(commandEncoder, source, destination, copySize)
    }

    /**
     * Releases GPU texture resources.
     */
    fun release() {
        // The views held between begin and end are not released here, so release is meant to be
        // called outside a render pass.
        releaseTextures()
    }

    private fun releaseTextures() {
        renderTexture.release()
        resolveTexture?.release()
    }

    private fun createRenderTexture(): WgpuTexture {
        return WgpuTexture.create(
            device = device,
            size = Size3d(bufferDimensions.paddedWidth, height, 1),
            mipLevelCount = 1,
            sampleCount = sampleCount,
            dimension = 2u,
            format = format,
            usage = (USAGE_RENDER_ATTACHMENT or USAGE_COPY_SRC).toULong()
        )
    }

    private fun createResolveTexture(): WgpuTexture {
        return WgpuTexture.create(
            device = device,
            size = Size3d(bufferDimensions.paddedWidth, height, 1),
            mipLevelCount = 1,
            sampleCount = 1,
            dimension = 2u,
            format = format,
            usage = (USAGE_RENDER_ATTACHMENT or USAGE_COPY_SRC).toULong()
        )
    }

    /**
     * Rows are padded up to a multiple of 256 bytes, which WebGPU requires for bytesPerRow in
     * texture-to-buffer copies. Example: width 100 gives 400 bytes, padding 112, so 512 bytes per
     * row and a padded width of 128. A width that is already aligned gets zero padding because of
     * the outer modulo.
     */
    private fun computeBufferDimensions(w: Int, h: Int): BufferDims {
        val unpaddedBytesPerRow = w * bytesPerPixel
        val align = 256
        val padding = (align - unpaddedBytesPerRow % align) % align
        val paddedBytesPerRow = unpaddedBytesPerRow + padding
        val paddedWidth = paddedBytesPerRow / bytesPerPixel
        // The product is computed in Int before widening, so a very large padded row times height
        // can overflow before the conversion to Long.
        val size = (paddedBytesPerRow * h).toLong()
        return BufferDims(paddedWidth, paddedBytesPerRow, size)
    }
}

package vet.inpulse.krafiks

import ffi.ArrayHolder
import ffi.MemoryAllocator
import ffi.memoryScope
import io.dalbeto.wgpu.*
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skiko.currentNanoTime
import vet.inpulse.krafiks.wgpu.*

/**
 * Dedicated WebGPU rendering thread.
 *
 * Owns the full WebGPU lifecycle: context creation, renderer setup,
 * frame rendering, GPU readback, and teardown. Produces frames via a
 * rendezvous protocol: the thread renders a frame, then blocks in
 * [Channel.receive] on [imageDone] until the consumer sends on it.
 */
class WgpuRenderThread<T>(
    private val app: KrafiksApp<T>,
    private val backendType: WgpuBackendType,
) : Thread() {

    /** Current target width in pixels. */
    var targetWidth by atomic(0)
    /** Current target height in pixels. */
    var targetHeight by atomic(0)

    /** Current application state, read by the render thread for each frame. */
    var currentState by atomic<T?>(null)

    /** Latest rendered frame as an RGBA8888 [Image]. */
    @Volatile
    var latestFrame: Image? = null

    /** Lock guarding [latestFrame] and the readback buffers. */
    val frameLock = ReentrantLock()

    /** Signalled (via [Channel.trySend]) when a new frame is available in [latestFrame]. */
    val frameDone = Channel<Unit>()

    /** Awaited after each frame; a send on it lets the render thread proceed to the next frame. */
    val imageDone = Channel<Unit>()

    var onUpdateStats by atomic<((RendererStats) -> Unit)?>(null)

    @Volatile var lastFrameTimeNanos: Long = 0
    @Volatile var lastBetweenFramesNanos: Long = 0

    var stop by atomic(false)

    var tLastFrame: Long = currentNanoTime()
    private var created: Boolean = false
    val job: CompletableJob = SupervisorJob()
    var adapterInfo: AdapterInfo? = null

    init {
        name = "WgpuRenderThread-${threadId.getAndIncrement()}"
    }

    override fun run() {
        try {
            runBlocking(job) {
                if (!WgpuNativeLoader.isLoaded) {
                    WgpuNativeLoader.load()
                }

                val context = WgpuContext.create(backendType)
                adapterInfo = context.adapterInfo
                val renderer = WgpuRenderer().apply {
                    initialize(
                        device = context.device,
                        colorTargets = listOf(
                            ColorTargetDescription(
                                format = TextureFormat.RGBA8Unorm,
                                blend = BlendState.AlphaBlending
                            )
                        ),
                        sampleCount = 4,
                        resourceLoader = ComposeResourceLoader
                    )
                }

                app.create()
                created = true

                val frameResources =
                    WgpuFrameResources(
                        context.device, TextureFormat.RGBA8Unorm, sampleCount = 4
                    )

                try {
                    while (!stop) {
                        val w = this@WgpuRenderThread.targetWidth
                        val h = this@WgpuRenderThread.targetHeight
                        // With no state set the loop spins without rendering or blocking until a
                        // state is assigned or stop is set.
                        currentState?.let { state ->
                            renderOneFrame(
                                context,
                                renderer,
                                state,
                                w.coerceIn(1, 8192),
                                h.coerceIn(1, 8192),
                                frameResources
                            )
                        }
                    }
                } catch (_: CancellationException) {

                } catch (t: Throwable) {
                    // On an unexpected error the last frame is cleared before teardown runs.
                    t.printStackTrace()
                    latestFrame = null
                } finally {
                    // Teardown runs in reverse order of setup, after the loop ends by stop,
                    // cancellation or error.
                    app.destroy()
                    renderer.close()
                    frameResources.release()
                    context.close()
                }
            }
        } catch (_: CancellationException) {
        }
    }

    /**
     * Renders a single frame and stores it in [latestFrame].
     *
     * 1. Ensures GPU frame resources are sized for (w, h).
     * 2. Calls [KrafiksApp.resize] if dimensions changed, then
     *    [KrafiksApp.beforeDraw] followed by [KrafiksApp.draw].
     * 3. Submits to GPU and reads pixels back through the mapped readback buffer.
     * 4. Swaps the readback buffers, publishes the frame and waits on [imageDone].
     */
    suspend fun renderOneFrame(
        context: WgpuContext, renderer: WgpuRenderer,
        state: T, w: Int, h: Int,
        frameResources: WgpuFrameResources,
    ) {
        val t1 = currentNanoTime()
        frameResources.ensureSize(w, h)
        val rt = frameResources.renderTarget ?: return
        val readback = frameResources.currentReadbackBuffer ?: return
        // resize runs only when the size differs from the app's current size, before beforeDraw
        // and draw for the same frame.
        if (app.width != w || app.height != h) {
            app.resize(w, h)
        }

        // Let the app update animation/state before rendering
        app.beforeDraw(state)

        val clearColor = app.clearColor
        val queue =
            wgpuDeviceGetQueue(context.device)
                ?: throw IllegalStateException("could not get device queue")

        val commandEncoder = CommandEncoder.create(context.device)
        val renderPass = rt.beginRenderPass(
            commandEncoder.encoder,
            clearR = clearColor.r,
            clearG = clearColor.g,
            clearB = clearColor.b,
            clearA = clearColor.a
        )
        wgpuRenderPassEncoderSetViewport(
            renderPass,
            0f,
            0f,
            w.toFloat(),
            h.toFloat(),
            0f,
            1f
        )
        // The draw time is passed in milliseconds derived from the nanosecond clock.
        app.draw(state, renderer, currentNanoTime() / 1_000_000)
        val quadCount = renderer.flush(context.device, queue, renderPass, w, h)
        rt.endRenderPass(renderPass)

        rt.copyToBuffer(commandEncoder.encoder, readback)
        val commandBuffer = commandEncoder.finish()
        // Submit and readback stats use System.nanoTime while t1 uses currentNanoTime; the flush
        // duration mixes the two clocks.
        val tSubmit = System.nanoTime()
        memoryScope { memScope ->
            wgpuQueueSubmit(queue, 1u, ArrayHolder<WGPUCommandBuffer>(memScope.bufferOfAddress(commandBuffer).handler))
        }
        wgpuCommandBufferRelease(commandBuffer)
        commandEncoder.release()
        wgpuQueueRelease(queue)

        val readbackMemory = MemoryAllocator()
        // Polling with wait set to true drives the map callback, so the await that follows can
        // complete on this thread.
        val success = run {
            val fut = readback.mapAsync(readbackMemory)
            wgpuDevicePoll(context.device, true, null)
            fut.await()
        }
        readbackMemory.close()
        val tReadbackDone = System.nanoTime()
        // A failed map skips publishing and the imageDone wait, so the loop immediately renders
        // another frame.
        if (!success) return

        val mapped = wgpuBufferGetMappedRange(readback.buffer, 0u, readback.size)
        if (mapped == null) {
            readback.unmap()
            return
        }
        // Width is the padded row width, not w, so each row of the image includes the padding
        // columns up to paddedBytesPerRow.
        val imageInfo = ImageInfo(
            width = rt.paddedWidth,
            height = h,
            colorType = ColorType.RGBA_8888,
            alphaType = ColorAlphaType.UNPREMUL
        )
        // Empty owner object: the mapped memory is not owned by the Data instance
        val bogus = Data.makeEmpty()
        val data =
            Data.makeWithoutCopy(
                mapped.handler.address(), readback.size.toInt(), bogus
            )
        val image =
            Image.makeRaster(
                imageInfo, data,
                rowBytes = rt.paddedBytesPerRow,
            )

        // The swap happens before unmapping, so the buffer unmapped is the one returned by the
        // swap rather than the one just mapped for this image, which stays mapped while
        // latestFrame refers to it.
        frameLock.withLock {
            frameResources.swapBuffers()
            frameResources.currentReadbackBuffer?.unmap()
            // trySend on a rendezvous channel succeeds only if a receiver is already waiting;
            // otherwise the signal is dropped and the frame is still published through
            // latestFrame.
            frameDone.trySend(Unit)
            latestFrame = image
        }

        val t4 = currentNanoTime()
        lastFrameTimeNanos = t4 - t1
        // The between-frames interval is measured start to start, so it includes the previous
        // imageDone wait.
        lastBetweenFramesNanos = t1 - tLastFrame
        tLastFrame = t1
        onUpdateStats?.invoke(
            RendererStats(
                rendererBackend = adapterInfo?.backendType?.name ?: "",
                adapterInfo = adapterInfo?.formatted ?: "",
                frameTimeNanos = lastFrameTimeNanos,
                betweenFramesNanos = lastBetweenFramesNanos,
                recordTimeNanos = tSubmit - t1,
                presentTimeNanos = tReadbackDone - tSubmit,
                dataUploaded = quadCount,
            )
        )

        // Rendezvous: the thread blocks here until the consumer sends on imageDone, so at most one
        // frame is produced per consumer acknowledgement.
        imageDone.receive()
    }

    /** Stops the rendering thread and cancels its job. */
    fun close() {
        // Setting stop alone would not wake a thread blocked in imageDone.receive; cancelling the
        // job ends that wait.
        stop = true
        job.cancel()
    }

    companion object {
        /**
         * Shared across instances so each render thread gets a distinct name suffix.
         */
        var threadId = atomic(0L)
    }
}

/*
 * Renders frames of a KrafiksApp on its own thread into an offscreen ANGLE surface and publishes
 * each result as a Skia raster image. Other code writes targetWidth, targetHeight and
 * currentState. The run loop reads them and calls renderOneFrame, which draws, reads the pixels
 * back into memory and hands the image over under frameLock. After each frame the thread waits on
 * imageDone, so a consumer must send to it before the next frame can start. close ends the loop.
 */
package vet.inpulse.krafiks

import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

import vet.inpulse.krafiks.angle.AngleBackendType
import vet.inpulse.krafiks.angle.GLES30

class AngleRenderThread<T>(
    private val app: KrafiksApp<T>,
    private val backend: AngleBackendType
) : Thread() {

    init {
        // The shared counter gives each thread a distinct numbered name.
        name = "AngleRenderThread-${threadId.getAndIncrement()}"
    }

    companion object {
        private val threadId = atomic(0L)
    }

    var targetWidth by atomic(0)
    var targetHeight by atomic(0)
    var currentState: T? by atomic<T?>(null)
    /**
     * Replaced under frameLock after every frame, and set to null if rendering fails.
     */
    @Volatile
    var latestFrame: Image? = null
    val frameLock = ReentrantLock()
    /**
     * Rendezvous channel: trySend only delivers when a receiver is already waiting. Otherwise the
     * signal is dropped and the frame just sits in latestFrame.
     */
    val frameDone = Channel<Unit>()
    /**
     * The render loop suspends on this after every frame, so something outside must send Unit for
     * the next frame to start.
     */
    val imageDone = Channel<Unit>()
    var onUpdateStats: ((RendererStats) -> Unit)? by atomic<((RendererStats) -> Unit)?>(null)
    private var stop by atomic(false)
    /**
     * Start time of the previous frame. It is set at construction, so the first interval also
     * counts thread startup.
     */
    private var tLastFrame = System.nanoTime()
    private val job: CompletableJob = SupervisorJob()

    override fun run() {
        try {
            runBlocking(job) {
                val context = vet.inpulse.krafiks.angle.AngleOffscreenContext(backend).apply {
                    create()
                }
                val renderer = vet.inpulse.krafiks.angle.AngleRenderer().apply {
                    initialize()
                }
                app.create()
                val backendName = "Angle - ${backend.name}"
                val gpuInfo = listOfNotNull(context.vendor, context.renderer, context.version).joinToString(" ")
                // Two readback buffers, so the image handed to Skia without copying
                // is not overwritten by the next frame's readback.
                val readback = vet.inpulse.krafiks.angle.AngleReadbackBuffers(2)
                try {
                    while (!stop) {
                        val w = targetWidth
                        val h = targetHeight
                        // While no state is set, the loop renders nothing and spins.
                        val state = currentState ?: continue
                        // Sizes are clamped, so a 0x0 target before layout renders at 1x1 and a
                        // width of 10000 renders at 8192.
                        renderOneFrame(
                            context, renderer, state, w.coerceIn(1, 8192), h.coerceIn(1, 8192),
                            readback, backendName, gpuInfo
                        )
                    }
                } catch (ce: CancellationException) {
                    // no-op
                } catch (t: Throwable) {
                    // Clearing latestFrame makes readers get null instead of the last image; the
                    // finally block still releases everything.
                    t.printStackTrace()
                    latestFrame = null
                } finally {
                    // Released in reverse order of creation, with the context closed last.
                    app.destroy()
                    renderer.close()
                    readback.close()
                    context.close()
                }
            }
        } catch (ce: CancellationException) {
            // no-op
        }
    }

    private suspend fun renderOneFrame(
        context: vet.inpulse.krafiks.angle.AngleOffscreenContext,
        renderer: vet.inpulse.krafiks.angle.AngleRenderer,
        state: T,
        w: Int,
        h: Int,
        readback: vet.inpulse.krafiks.angle.AngleReadbackBuffers,
        backendName: String,
        gpuInfo: String
    ) {
        val tStart = System.nanoTime()

        if (context.width != w || context.height != h) {
            context.resize(w, h)
        }

        // Four bytes per RGBA_8888 pixel, so 800x600 needs 1,920,000 bytes.
        readback.ensure(w * h * 4)

        if (app.width != w || app.height != h) {
            app.resize(w, h)
        }

        app.beforeDraw(state)
        context.bindForRendering()
        val clear = app.clearColor
        GLES30.glClearColor(
            clear.r.toFloat(),
            clear.g.toFloat(),
            clear.b.toFloat(),
            clear.a.toFloat()
        )
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        // Time is passed in milliseconds of the monotonic nanoTime clock, not wall-clock time.
        app.draw(state, renderer, (System.nanoTime() / 1_000_000))
        val uploadTimeNanos = renderer.uploadBuffers(w, h)
        val tBeforeFlush = System.nanoTime()
        renderer.flush(w, h)
        // Waits for the GPU to finish before the pixels are read back.
        GLES30.glFinish()

        val target = readback.current
        context.readPixels(target)
        val tBeforeImage = System.nanoTime()
        // The image points straight at the readback buffer's memory instead of copying it.
        val bitmap = Image.makeRaster(ImageInfo(w, h, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL), Data.makeWithoutCopy(target.address(), w * h * 4, Data.makeEmpty()), w * 4)
        // Swap, signal and publish happen together under frameLock, so anyone holding the lock
        // sees the buffer and latestFrame change in one step.
        frameLock.withLock {
            readback.swap()
            frameDone.trySend(Unit)
            latestFrame = bitmap
        }
        val tAfterImage = System.nanoTime()

        val frameTime = tAfterImage - tStart
        // Reports the total frame time, the time since the previous frame started, the time up to
        // the flush, the time from flush to readback, and the renderer's upload time.
        onUpdateStats?.invoke(
            RendererStats(
                backendName, gpuInfo, frameTime, tStart - tLastFrame, tBeforeFlush - tStart, tBeforeImage - tBeforeFlush, uploadTimeNanos
            )
        )
        tLastFrame = tStart
        // close cancels the job, which ends this wait with a CancellationException that run
        // swallows.
        imageDone.receive()
    }

    fun close() {
        stop = true
        // Cancelling also breaks a pending imageDone.receive, which setting stop alone would not
        // do.
        job.cancel()
    }
}

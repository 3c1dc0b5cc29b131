/*
 * Runs one ANGLE offscreen context on a dedicated thread and renders frames for several apps, each
 * held in a rendering slot. Callers queue slot requests with allocateSlot. The thread's loop then
 * removes slots marked for removal, turns queued requests into active slots, renders one frame for
 * each slot with a frame request, and waits on the shared condition for up to five seconds. Every
 * slot gets this thread's lock and condition, so the queues, that lock and the error state are
 * shared between callers and the render thread. On failure the error is stored, every slot is torn
 * down, and every queued request fails.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.MemorySegment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import vet.inpulse.krafiks.KrafiksApp
import vet.inpulse.krafiks.RendererStats

class AngleRenderThread2(
    val backendType: AngleBackendType,
    val autoClose: Boolean,
) : Thread() {
    companion object {
        private val threadId = atomic(0L)
        private val threadMap = ConcurrentHashMap<AngleBackendType, AngleRenderThread2>()

        /**
         * Vulkan gets a new auto-closing thread on every call, and that thread exits once it has
         * no slots left. Every other backend shares one long-lived thread per type, which
         * computeIfAbsent creates and starts only once.
         */
        fun obtainThread(
            backendType: AngleBackendType,
        ): AngleRenderThread2 {
            // The map is keyed by backend, so a key of Automatic would not say which context its
            // callers share.
            require(backendType != AngleBackendType.Automatic) {
                "Need to specify a real backend otherwise we cant guarantee thread safety"
            }
            
            if (backendType == AngleBackendType.Vulkan) {
                val thread = AngleRenderThread2(backendType, true)
                thread.start()
                return thread
            }

            return threadMap.computeIfAbsent(backendType) { backendType_ ->
                AngleRenderThread2(backendType_, false).also {
                    it.start()
                }
            }
        }
    }

    /**
     * Set only in run's finally; allocateSlot reads it after queuing, so a request queued after
     * the final drain still fails.
     */
    private val closed = atomic(false)

    /** Completes every queued slot request exceptionally, so no caller waits on an exited thread. */
    private fun failPendingSlots() {
        // A stored run failure is the cause when there is one; otherwise a plain exit is reported
        // under the thread's name.
        val cause = error ?: IllegalStateException("$name has exited")
        while (true) {
            val pendingSlot = pendingSlots.poll() ?: break
            pendingSlot.deferred.completeExceptionally(cause)
        }
    }

    /**
     * Written by the render thread and read by any caller, hence the atomic holder.
     */
    private val errorRef = atomic<Throwable?>(null)
    var error: Throwable?
        get() = errorRef.value
        set(value) {
            errorRef.value = value
        }

    /**
     * Callers add to this queue; only the render loop turns entries into slots, while
     * failPendingSlots can drain them from either side.
     */
    val pendingSlots =  ConcurrentLinkedQueue<PendingSlot<*>>()
    val activeSlots =  ConcurrentLinkedDeque<RenderingSlot<*>>()

    /**
     * Handed to every slot, so code outside this class can signal the condition and wake the loop.
     */
    val lock = ReentrantLock()
    val condition = lock.newCondition()

    init {
        // The counter is shared by all instances, so names are unique: the first thread is
        // AngleThread-0.
        val id = threadId.getAndIncrement()
        name = "AngleThread-$id"
    }

    fun <T> allocateSlot(
        app: KrafiksApp<T>,
    ): Deferred<RenderingSlot<*>> {
        // Fails at once if the thread has already crashed, without queuing anything.
        val err = error
        if (err != null) {
            val deferred = CompletableDeferred<RenderingSlot<*>>()
            deferred.completeExceptionally(err)
            return deferred
        }
        
        val deferred = CompletableDeferred<RenderingSlot<*>>()
        pendingSlots.add(PendingSlot(app, deferred))
        // Checked after the add: if the thread closed in between, this drain still completes the
        // new request.
        if (closed.value) {
            failPendingSlots()
        }
        // Wakes the loop from its timed wait so the request is served at once.
        lock.withLock {
            condition.signalAll()
        }
        return deferred
    }

    private fun <T> createSlot(
        app: KrafiksApp<T>,
    ): RenderingSlot<T> {
        val renderer = AngleRenderer()
        renderer.initialize()

        val frameLock = ReentrantLock()
        // A rendezvous channel: trySend in renderOneFrame only delivers when a receiver is already
        // waiting; otherwise the signal is dropped.
        val frameDone = Channel<Unit>()
        val frameRequest = AtomicReference<FrameRequest<T>?>(null)

        lock.withLock {
            condition.signalAll()
        }

        return RenderingSlot(
            app = app,
            renderer = renderer,
            frameLock = frameLock,
            frameDone = frameDone,
            frameRequest = frameRequest,
            lock = lock,
            condition = condition,
        )
    }

    override fun run() {
        var offscreenContext: AngleOffscreenContext? = null
        var readbackBuffers: AngleReadbackBuffers? = null
        try {
            // Create backend-specific offscreen context
            val context = AngleOffscreenContext(backendType)
            offscreenContext = context
            context.create()

            // Initialize dedicated readback buffers for this backend
            val buffers = AngleReadbackBuffers(2)
            readbackBuffers = buffers

            val backendName = "Angle - ${backendType.name}"
            // In run, isAlive is true for this very thread, so the loop ends only by break or an
            // exception.
            outer@ while (isAlive) {

                // A removed slot's app is destroyed, its published frame cleared under frameLock,
                // its renderer closed, and one readback allocation released to match the alloc
                // made when it was created.
                activeSlots.removeIf { slot ->
                    if (slot.markedForRemoval) {
                        slot.app.destroy()
                        slot.frameLock.withLock {
                            slot.latestFrame = null
                        }
                        slot.renderer.close()
                        buffers.dealloc()
                        true
                    } else {
                        false
                    }
                }

                // Draining every queued request before rendering lets new slots receive frame
                // requests in the same pass.
                while (true) {
                    // We need to process all pending things first so there are newly created slots
                    val pendingSlot = pendingSlots.poll()
                    if (pendingSlot == null) {
                        break
                    }

                    val mysticSlot = createSlot(pendingSlot.app)
                    activeSlots.add(mysticSlot)
                    buffers.alloc()

                    pendingSlot.deferred.complete(mysticSlot)
                }

                // Render one frame for every active slot that has a pending frame request
                for (slot in activeSlots) {
                    // getAndSet consumes the request, so each slot renders at most one frame per
                    // pass; a request posted during rendering waits for the next pass.
                    val request = slot.frameRequest.getAndSet(null) ?: continue
                    renderOneFrame(context, buffers, request, slot, backendName, context.renderer ?: "")
                }

                lock.withLock {
                    // Pending work is rechecked under the lock; the bounded wait still lets the loop
                    // recheck removals and auto-close.
                    if (pendingSlots.isEmpty() && activeSlots.none { it.frameRequest.get() != null || it.markedForRemoval }) {
                        condition.await(5L, TimeUnit.SECONDS)
                    }
                }

                // No active slots and no pending -> exit thread
                if (autoClose && pendingSlots.isEmpty() && activeSlots.isEmpty()) {
                    break@outer
                }
            }
        } catch (err: Throwable) {
            // Stored before cleanup so that failPendingSlots in finally uses this error as the
            // cause.
            error = err
            err.printStackTrace()
            for (slot in activeSlots) {
                // runCatching keeps one failing slot from stopping the teardown of the rest.
                runCatching { slot.app.destroy() }
                slot.frameLock.withLock {
                    slot.latestFrame = null
                }
                runCatching { slot.renderer.close() }
            }
            activeSlots.clear()
            throw err
        } finally {
            // Closed is set before the drain, the same order allocateSlot relies on.
            closed.value = true
            failPendingSlots()
            offscreenContext?.close()
            readbackBuffers?.close()
        }
    }

    /**
     * Renders one frame, reads it back into a ring segment and publishes it as the slot's latest
     * frame, recording timings as it goes.
     */
    private fun renderOneFrame(
        context: AngleOffscreenContext,
        readback: AngleReadbackBuffers,
        request: FrameRequest<*>,
        slot: RenderingSlot<*>,
        backendName: String,
        adapterDescription: String,
    ) {
        val tStart = System.nanoTime()
        val width = request.width
        val height = request.height
        val state = request.state
        @Suppress("UNCHECKED_CAST")
        val app = slot.app as KrafiksApp<Any?>
        val renderer = slot.renderer
        val frameLock = slot.frameLock
        val frameDone = slot.frameDone

        // Resize offscreen if needed
        if (context.width != width || context.height != height) {
            context.resize(width, height)
        }

        // Ensure readback buffers are allocated for this frame size; a segment that some slot's
        // latest frame still shows is not freed here, nor written: the ring moves past it, so a
        // slot that renders often cannot overwrite the frame an idle slot still publishes.
        val inUse = { segment: MemorySegment -> activeSlots.any { it.latestFrame?.data === segment } }
        // Four bytes per pixel: 800x600 needs 1,920,000 bytes.
        readback.ensure(width * height * 4, inUse)
        // Steps past published segments, re-checking the size after each step.
        while (inUse(readback.current)) {
            readback.swap()
            readback.ensure(width * height * 4, inUse)
        }

        // Resize app if needed
        if (app.width != width || app.height != height) {
            app.resize(width, height)
        }

        // Draw
        app.beforeDraw(state)

        // Bind FBO and clear
        context.bindForRendering()
        val clearColor = app.clearColor
        GLES30.glClearColor(clearColor.r.toFloat(), clearColor.g.toFloat(), clearColor.b.toFloat(), clearColor.a.toFloat())

        GLES30.glClear(GL_COLOR_BUFFER_BIT)

        // The app receives the current time in milliseconds.
        app.draw(state, renderer, System.nanoTime() / 1_000_000)

        val triangleCount = renderer.uploadBuffers(width, height)
        val tFlush = System.nanoTime()

        renderer.flush(width, height)

        // Waits for the GPU to finish so the readback and the flush timing cover the whole frame.
        GLES30.glFinish()

        // Captured before the swap, so the published frame points at the segment just filled.
        val dst = readback.current
        context.readPixels(dst)
        val tRead = System.nanoTime()

        // Swapping, signalling and publishing happen under frameLock, so readers never see a
        // half-updated slot.
        frameLock.withLock {
            readback.swap()
            frameDone.trySend(Unit)
            slot.latestFrame = FrameData(width, height, 4, dst)
        }
        val tSwap = System.nanoTime()

        // Frame time runs from the start of the frame to its publish. Record time covers the draw
        // calls; present time covers flush, finish and readback.
        val frameTime = tSwap - tStart
        val timeBetweenFrames = tStart - slot.tLastFrame

        slot.onUpdateStats?.invoke(RendererStats(
            rendererBackend = backendName,
            adapterInfo = adapterDescription,
            frameTimeNanos = frameTime,
            betweenFramesNanos = timeBetweenFrames,
            recordTimeNanos = tFlush - tStart,
            presentTimeNanos = tRead - tFlush,
            dataUploaded = triangleCount,
        ))

        // The next frame's between-frames value is measured from this start time.
        slot.tLastFrame = tStart
    }
}

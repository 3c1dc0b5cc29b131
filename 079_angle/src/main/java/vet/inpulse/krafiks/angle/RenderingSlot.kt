package vet.inpulse.krafiks.angle

import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.Channel
import vet.inpulse.krafiks.KrafiksApp
import vet.inpulse.krafiks.RendererStats

/**
 * One view's share of an [AngleRenderThread2]: its app, its renderer and its latest frame.
 *
 * The view posts frames with [requestFrame]; the render thread takes the newest request, renders
 * it and publishes [latestFrame] under [frameLock]. [markForRemoval] lets the render thread
 * release the slot on its next pass.
 */
class RenderingSlot<T>(
    val app: KrafiksApp<T>,
    val renderer: AngleRenderer,
    val frameLock: ReentrantLock,
    val frameDone: Channel<Unit>,
    val frameRequest: AtomicReference<FrameRequest<T>?>,
    private val lock: ReentrantLock,
    private val condition: Condition,
) {
    /**
     * Written by the render thread and read from the view's side; volatile makes a new frame
     * visible without taking frameLock.
     */
    @Volatile
    var latestFrame: FrameData? = null

    @Volatile
    var markedForRemoval: Boolean = false
        private set

    @Volatile
    var onUpdateStats: ((RendererStats) -> Unit)? = null
        private set

    /** Start time of the previous frame, in System.nanoTime() units; read and set by the render thread. */
    var tLastFrame: Long = System.nanoTime()

    fun setOnUpdateStats(onUpdateStats: ((RendererStats) -> Unit)?) {
        this.onUpdateStats = onUpdateStats
    }

    /**
     * Replaces any request not yet rendered, so only the newest state is drawn, and wakes the
     * render thread.
     */
    fun requestFrame(state: T, width: Int, height: Int) {
        // The request is stored before signalling, so a render thread woken by the signal always
        // finds it. signalAll must hold the lock the condition was made from.
        frameRequest.set(FrameRequest(state, width, height))
        lock.withLock {
            condition.signalAll()
        }
    }

    fun markForRemoval() {
        // The flag is set before the signal for the same reason as in requestFrame: a thread woken
        // here already sees it.
        markedForRemoval = true
        lock.withLock {
            condition.signalAll()
        }
    }
}

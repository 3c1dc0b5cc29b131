/*
 * Runs a GLES app on a dedicated thread that owns one offscreen context for its whole lifetime.
 * Callers hand work to it through the drawCommands channel: Draw commands render a frame into
 * their buffer, and Defer commands queue blocks that run on this thread with the context current.
 * Because the context stays current on this thread, draw needs no save or restore. The loop ends
 * when the channel is closed, and the finally block then closes the channel and destroys the
 * context.
 */
package vet.inpulse.krafiks

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import org.lwjgl.opengl.GL
import org.lwjgl.opengles.GLES
import org.lwjgl.opengles.GLES20
import org.lwjgl.opengles.GLES30
import vet.inpulse.glkontext.GlKontext

class RenderThread<T : Any>(
    val debugContext: Boolean,
    val multisamples: Int = 8
) : Thread() {
    companion object {
        /**
         * Shared by all render threads, so each gets a distinct name suffix, for example
         * RenderThread-0, then RenderThread-1.
         */
        val threadNumber = AtomicInteger(0)
        /**
         * Guards hasCreatedGles so that, when several threads start together, only one of them
         * runs createGlesOnCurrentThread.
         */
        val hasCreatedGlesLock = ReentrantLock()
        var hasCreatedGles = false
    }

    init {
        name = "RenderThread-${threadNumber.getAndIncrement()}"
    }

    /**
     * Built with the default capacity, which in kotlinx.coroutines is a rendezvous channel, so a
     * sender waits until this thread receives the command.
     */
    val drawCommands = Channel<DrawCommand>()
    private val deferred = mutableListOf<(() -> Unit)>()
    /**
     * Both start at 0, so the first valid Draw always resizes the 1x1 framebuffers; a first
     * 640x480 frame creates and sizes the app, then resizes both framebuffers and sizes the app
     * again.
     */
    var lastWidth: Int = 0
    var lastHeight: Int = 0

    /**
     * Must run on this thread with its context current; a zero, negative or over-10000 size
     * returns without writing to the buffer.
     */
    fun draw(
        draw: DrawCommand.Draw<T>,
        toDrawFramebuffer: Framebuffer,
        offscreenFramebuffer: Framebuffer,
    ) {
        val width = draw.width
        val height = draw.height
        val app = draw.app
        val time = draw.time
        val state = draw.state
        val buffer = draw.buffer
        // Skip empty or oversized dimensions
        if (width <= 0 || height <= 0 || width > 10000 || height > 10000) return

        when (app.state) {
            GLESAppState.NONE -> {
                app.create()
                app.resize(width, height)
            }

            GLESAppState.CREATED -> app.resize(width, height)
            GLESAppState.RUNNING -> Unit
        }

        if (lastWidth != width || lastHeight != height) {
            offscreenFramebuffer.resizeIfNeeded(width, height)
            toDrawFramebuffer.resizeIfNeeded(width, height)
            app.resize(width, height)
            lastWidth = width
            lastHeight = height
        }

        toDrawFramebuffer.bind()
        GLES20.glViewport(0, 0, toDrawFramebuffer.width, toDrawFramebuffer.height)
        app.draw(state, toDrawFramebuffer.framebufferId, time)
        toDrawFramebuffer.unbind()

        // Resolve the multisampled framebuffer to our offscreen framebuffer
        toDrawFramebuffer.blitTo(offscreenFramebuffer)

        // Read pixels from the offscreen framebuffer
        readData(offscreenFramebuffer, buffer)
    }

    override fun run() {
        val context = GlKontext.createContext(debugContext)
        // Closing the channel before throwing makes pending and later sends fail instead of
        // waiting on a thread that will never receive.
        if (context == 0L) {
            drawCommands.close()
            throw IllegalStateException("Could not create offscreen context on thread: $name")
        }
        try {
            GlKontext.makeContextCurrent(context)
            GL.createCapabilities()
            // The GLES bindings are shared between threads, so only the first render thread creates them
            hasCreatedGlesLock.withLock {
                if (!hasCreatedGles) {
                    createGlesOnCurrentThread()
                    hasCreatedGles = true
                }
            }
            // Runs on every render thread, outside the lock, after the shared bindings exist.
            GLES.createCapabilities()

            val version = GLES20.glGetString(GLES20.GL_VERSION)
            val vendor = GLES20.glGetString(GLES20.GL_VENDOR)
            val renderer = GLES20.glGetString(GLES20.GL_RENDERER)
            println("OffscreenGl: created context on thread: $name. version: $version, vendor: $vendor, renderer: $renderer")

            setDebugCallback { println(it) }

            val vao = intArrayOf(0)
            GLES30.glGenVertexArrays(vao)
            GLES30.glBindVertexArray(vao[0])
            // Both framebuffers start at 1x1 and are sized on the first valid draw.
            val toDrawFramebuffer = Framebuffer.create(1, 1, multisamples)
            val offscreenFramebuffer = Framebuffer.create(1, 1)

            runBlocking {
                while (true) {
                    // Blocks from a Defer command run at the top of the next iteration, before the
                    // thread waits for the following command.
                    deferred.forEach { it() }
                    deferred.clear()
                    val result = drawCommands.receiveCatching()
                    if (result.isClosed) {
                        return@runBlocking
                    }
                    // A failed result on a channel that is not closed is skipped, and the loop
                    // waits again.
                    if (result.isFailure) continue

                    val command = result.getOrThrow()
                    when (command) {
                        is DrawCommand.Draw<*> -> draw(command as DrawCommand.Draw<T>, toDrawFramebuffer, offscreenFramebuffer)
                        is DrawCommand.Defer -> deferred.add(command.block)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from setup or drawing ends the loop; it is printed rather than
            // rethrown, and the finally block still cleans up.
            e.printStackTrace()
        } finally {
            // Closing here makes callers' sends fail once the thread stops, whether it stopped on
            // close or on an exception.
            drawCommands.close()
            GlKontext.destroyContext(context)
        }
    }
}

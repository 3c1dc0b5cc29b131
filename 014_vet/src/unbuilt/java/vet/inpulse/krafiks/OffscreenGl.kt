/*
 * Owns one headless GL context per instance and renders a GLES app into a caller's ByteBuffer on
 * the calling thread. The constructor creates the context plus a multisampled and a plain
 * framebuffer. Each draw makes the context current, runs queued blocks, draws into the
 * multisampled framebuffer, blits it to the plain one and reads the pixels out. Every entry point
 * pairs saveContext with restoreContext in a finally block, so the restore runs even when the GL
 * work throws. The GLES bindings are shared by all instances: the first instance creates them and
 * the last destroy tears them down, tracked by liveInstances.
 */
package vet.inpulse.krafiks

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.lwjgl.opengl.GL
import org.lwjgl.opengles.GLES
import org.lwjgl.opengles.GLES20
import org.lwjgl.opengles.GLES30
import org.lwjgl.system.Configuration
import org.lwjgl.system.Platform
import vet.inpulse.glkontext.GlKontext

class OffscreenGl(
    debugContext: Boolean = false,
    private val multisamples: Int = 8
) {
    companion object {
        /**
         * Runs once, when the companion class is first initialized; if the native loader fails,
         * the exception aborts class initialization, so no instance can be built.
         */
        init {
            if (!GlKontext.load()) {
                throw IllegalStateException("Could not load GlKontext")
            }
        }

        /**
         * Set by the first createGlesIfNeeded call and cleared again when the last live instance
         * is destroyed.
         */
        val hasCreatedGles = AtomicBoolean(false)

        /**
         * Counts instances whose constructor finished; it is incremented only after both
         * framebuffers exist, so a failed constructor never adds to it.
         */
        private val liveInstances = AtomicInteger(0)

        /**
         * Must run with a context current and after GL.create, since it borrows GL's function
         * provider; the non-null assertion throws if that provider is missing. Library names are
         * configured before GLES.create so the bindings pick them up; other platforms keep the
         * defaults.
         */
        fun createGlesIfNeeded() {
            // The OpenGL ES bindings are created only once
            if (hasCreatedGles.compareAndSet(false, true)) {
                when (Platform.get()) {
                    Platform.LINUX -> {
                        // Use an OpenGL desktop alias for GLES functions
                        Configuration.OPENGLES_LIBRARY_NAME.set("libGL");
                        Configuration.OPENGLES_EXPLICIT_INIT.set(true)
                    }

                    Platform.MACOSX -> {
                        // Use the desktop OpenGL framework for GLES functions
                        Configuration.OPENGLES_LIBRARY_NAME.set("/System/Library/Frameworks/OpenGL.framework/Versions/Current/OpenGL")
                        Configuration.OPENGLES_EXPLICIT_INIT.set(true)
                    }

                    Platform.WINDOWS -> {
                        // Use an OpenGL desktop alias for GLES functions
                        Configuration.OPENGLES_LIBRARY_NAME.set("OpenGL32");
                        Configuration.OPENGLES_EXPLICIT_INIT.set(true)
                    }

                    else -> {}
                }

                val functionProvider = GL.getFunctionProvider()!!
                GLES.create(functionProvider)
                GLES.createCapabilities()
            }
        }
    }

    /**
     * Native handle of this instance's context; zero means creation failed, which the constructor
     * rejects.
     */
    private var context: Long = 0
    /**
     * Size last applied to the framebuffers, starting at 800x600; a first draw at 1024x768
     * therefore resizes both framebuffers and calls app.resize an extra time.
     */
    private var width: Int = 800
    private var height: Int = 600
    /**
     * Blocks queued by runWhenContextCurrent; they run at the start of the next draw that passes
     * the size check, with this context current, and the list is then emptied.
     */
    private val deferred = mutableListOf<(() -> Unit)>()

    private val offscreenFramebuffer: Framebuffer
    private val toDrawFramebuffer: Framebuffer

    init {
        GlKontext.saveContext()
        try {
            val threadName = Thread.currentThread().name
            context = GlKontext.createContext(debugContext)
            if (context == 0L) throw IllegalStateException("Could not create offscreen context")
            GlKontext.makeContextCurrent(context)
            // GL is created only when no function provider exists yet, so later instances reuse
            // it, but capabilities are still loaded for each new context.
            if (GL.getFunctionProvider() == null) GL.create()
            GL.createCapabilities()
            createGlesIfNeeded()

            val version = GLES20.glGetString(GLES20.GL_VERSION)
            val vendor = GLES20.glGetString(GLES20.GL_VENDOR)
            val renderer = GLES20.glGetString(GLES20.GL_RENDERER)
            println("OffscreenGl: created context on thread: $threadName. version: $version, vendor: $vendor, renderer: $renderer")

            setDebugCallback { println(it) }

            // One vertex array is generated and bound here, and it stays bound in this context for
            // every later draw.
            val vao = intArrayOf(0)
            GLES30.glGenVertexArrays(vao)
            GLES30.glBindVertexArray(vao[0])
            // Both framebuffers start at the 800x600 field values and are resized in draw when the
            // requested size differs.
            offscreenFramebuffer = Framebuffer.create(width, height)
            // Rendering goes to a framebuffer with the requested multisamples, which is then blitted to the offscreen framebuffer
            // This allows for anti-aliasing
            toDrawFramebuffer = Framebuffer.create(width, height, multisamples)
            liveInstances.incrementAndGet()
        } finally {
            GlKontext.restoreContext()
        }
    }

    /**
     * The context is made current before the bindings are torn down, and it is unbound before
     * being destroyed.
     */
    fun destroy() {
        GlKontext.saveContext()
        try {
            GlKontext.makeContextCurrent(context)
            // Clearing the flag lets the next instance recreate the GLES bindings, since
            // GLES.destroy below removes them for every instance; this happens only for the last one.
            if (liveInstances.decrementAndGet() == 0) {
                hasCreatedGles.set(false)
                GLES.destroy()
                GL.destroy()
            }
            GlKontext.makeContextCurrent(0L)
            GlKontext.destroyContext(context)
        } finally {
            GlKontext.restoreContext()
        }
    }

    /**
     * Touches no GL itself: the block waits in deferred until draw next makes the context current,
     * so it never runs if no valid draw follows.
     */
    fun runWhenContextCurrent(block: () -> Unit) {
        deferred.add(block)
    }

    fun <T> draw(
        app: GLESApp<T>,
        state: T,
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        time: Long
    ) {
        // Skip empty or oversized dimensions
        if (width <= 0 || height <= 0 || width > 10000 || height > 10000) return

        GlKontext.saveContext()
        try {
            GlKontext.makeContextCurrent(context)

            // Queued blocks run before the app is created or drawn, so whatever they set up is in
            // place for this frame.
            deferred.forEach { it() }
            deferred.clear()

            // A NONE app is created and sized, a CREATED app is only sized, and a RUNNING app is
            // left as is.
            when (app.state) {
                GLESAppState.NONE -> {
                    app.create()
                    app.resize(width, height)
                }

                GLESAppState.CREATED -> app.resize(width, height)
                GLESAppState.RUNNING -> Unit
            }

            // Compared with the size last applied rather than the app's state, so a size change
            // resizes both framebuffers and notifies the app even when it is already running.
            if (this.width != width || this.height != height) {
                offscreenFramebuffer.resizeIfNeeded(width, height)
                toDrawFramebuffer.resizeIfNeeded(width, height)
                app.resize(width, height)
                this.width = width
                this.height = height
            }

            toDrawFramebuffer.bind()
            GLES20.glViewport(0, 0, toDrawFramebuffer.width, toDrawFramebuffer.height)
            // The app gets the multisampled framebuffer's id, which is the one bound.
            app.draw(state, toDrawFramebuffer.framebufferId, time)
            toDrawFramebuffer.unbind()

            // Resolve the multisampled framebuffer to our offscreen framebuffer
            toDrawFramebuffer.blitTo(offscreenFramebuffer)

            // Read pixels from the offscreen framebuffer
            readData(offscreenFramebuffer, buffer)
        } finally {
            // Runs even if the app throws, so the restore happens before the exception propagates.
            GlKontext.restoreContext()
        }
    }
}

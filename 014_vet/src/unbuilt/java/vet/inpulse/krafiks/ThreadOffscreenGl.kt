/*
 * Implements the offscreen contract by forwarding each call as a command to a RenderThread, so all
 * GL work runs on that thread.
 */
package vet.inpulse.krafiks

import java.nio.ByteBuffer
import kotlinx.coroutines.channels.trySendBlocking

class ThreadOffscreenGl<T : Any>() : OffscreenContext {
    /**
     * Set only by create; any other method called first throws, because this lateinit field is
     * still unset.
     */
    lateinit var renderThread: RenderThread<T>

    override fun runWhenContextCurrent(block: () -> Unit) {
        renderThread.drawCommands.trySendBlocking(DrawCommand.Defer(block))
    }

    override fun create(width: Int, height: Int, multisamples: Int, debugContext: Boolean) {
        renderThread = RenderThread(debugContext, multisamples)
        renderThread.start()
    }

    override fun <T> draw(
        app: GLESApp<T>,
        state: T,
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        time: Long
    ) {
        // Returns once the render thread takes the command, before the frame is drawn, so the
        // buffer is filled later; after destroy the send fails and the frame is dropped.
        renderThread.drawCommands.trySendBlocking(DrawCommand.Draw(app, state, buffer, width, height, time))
    }

    override fun destroy() {
        renderThread.drawCommands.close()
    }
}

/*
 * Declares an offscreen rendering contract: create a context, queue blocks to run with it current,
 * draw app frames into a byte buffer, then destroy it.
 */
package vet.inpulse.krafiks

import java.nio.ByteBuffer

interface OffscreenContext {
    fun runWhenContextCurrent(block: () -> Unit)

    fun create(width: Int, height: Int, multisamples: Int = 8, debugContext: Boolean = false)

    fun destroy()

    fun <T> draw(
        app: KrafiksApp<T>,
        state: T,
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        time: Long,
    )
}

/*
 * A command is either a Draw, which pairs an app and its state with a sized buffer and a time, or
 * a Defer, which holds a block.
 */
package vet.inpulse.krafiks

import java.nio.ByteBuffer

sealed interface DrawCommand {
    data class Draw<T>(
        val app: KrafiksApp<T>, val state: T,
        val buffer: ByteBuffer, val width: Int, val height: Int,
        val time: Long
    ) : DrawCommand
    data class Defer(val block: () -> Unit) : DrawCommand
}

/*
 * Passes every write, flush, timeout lookup and close straight to the wrapped okio Sink, so
 * subclasses override only the calls they intercept.
 */
package vet.inpulse.miroza.core.protocol.packet

import okio.Buffer
import okio.Sink
import okio.Timeout

open class ForwardingSink(
    private val delegate: Sink
) : Sink {

    override fun toString(): String = "${this::class.simpleName}-$delegate"

    override fun write(source: Buffer, byteCount: Long) = delegate.write(source, byteCount)

    override fun flush() = delegate.flush()

    override fun timeout(): Timeout = delegate.timeout()

    override fun close() = delegate.close()
}

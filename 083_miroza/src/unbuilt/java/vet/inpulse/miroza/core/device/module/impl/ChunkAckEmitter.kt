package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.message.OtaChunk

/**
 * Sends a chunk and waits for its ACK, emitting the result to the downstream collector.
 */
internal class ChunkAckEmitter(
    private val module: OtaModuleImpl,
    private val entry: Map.Entry<Int, OtaChunk>,
    private val parallel: Boolean
) {
    /**
     * Parallel sends pass 3 and serial sends pass 0 as the second argument, with a 10 000 ms
     * timeout. Either way the pair is emitted after the call returns, keyed by the map key rather
     * than the chunk's own sequence number.
     */
    suspend operator fun invoke(downstream: FlowCollector<Pair<Int, Boolean>>) {
        val isAckReceived =
            module.sendChunkAndWaitForAck(
                entry.value,
                if (parallel) 3L else 0L,
                10_000L
            )
        downstream.emit(entry.key to isAckReceived)
    }
}

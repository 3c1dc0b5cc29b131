package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.firmware.OtaStatus

/**
 * Flow that tracks chunk ACK status and emits progress updates.
 *
 * It tracks chunk ACK status in chunksAcknowledged map and emits OtaUpdate events
 * based on how many chunks have been acknowledged so far (not sent).
 */
internal class ChunkAckStatusFlow(
    private val upstream: Flow<Pair<Int, Boolean>>,
    private val chunksAcknowledged: MutableMap<Int, Boolean>,
    private val module: OtaModuleImpl,
    private val totalSize: Int,
    private val errorDelegate: AtomicBoolean
) : Flow<OtaStatus> {
    /**
     * A fresh tracking collector is made per collection, but the map and error flag are shared.
     * Collecting twice mixes both runs' ACKs in one count.
     */
    override suspend fun collect(collector: FlowCollector<OtaStatus>) {
        // Wrap the upstream to track ACK status
        val trackingCollector =
            ChunkAckStatusCollector(
                collector,
                chunksAcknowledged,
                module,
                totalSize,
                errorDelegate
            )
        upstream.collect(trackingCollector)
    }
}

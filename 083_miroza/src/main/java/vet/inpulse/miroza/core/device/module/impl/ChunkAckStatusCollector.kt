package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.firmware.OtaStatus

/**
 * Collector that tracks ACK status and emits progress.
 *
 * This is the outer collector that wraps the downstream collector.
 * It tracks each ACK in the chunksAcknowledged map and emits OtaUpdate events
 * based on how many chunks have been acknowledged so far.
 */
internal class ChunkAckStatusCollector(
    private val downstream: FlowCollector<OtaStatus>,
    private val chunksAcknowledged: MutableMap<Int, Boolean>,
    private val module: OtaModuleImpl,
    private val totalSize: Int,
    private val errorDelegate: AtomicBoolean
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (sequenceNumber, ack) = value
        // Writing by sequence number means a repeated ACK for the same chunk overwrites its entry
        // instead of counting twice.
        chunksAcknowledged[sequenceNumber] = ack
        val status =
            if (!ack) {
                // A NACK sets the shared error flag that NoChunkErrorPredicate reads, and the
                // OtaError is emitted in place of progress.
                errorDelegate.value = true
                OtaStatus.OtaError(IllegalStateException("Error writing chunk number: $sequenceNumber. Device sent NACK."))
            } else {
                // Progress counts acknowledged chunks times a fixed chunk size, so it can
                // overshoot totalSize when the last chunk is short. With chunkSize 512, 3 ACKs and
                // totalSize 1300, it reports 1536 of 1300.
                val currentCount = chunksAcknowledged.count { it.value }
                OtaStatus.OtaUpdate(module.chunkSize * currentCount, totalSize)
            }
        downstream.emit(status)
    }
}

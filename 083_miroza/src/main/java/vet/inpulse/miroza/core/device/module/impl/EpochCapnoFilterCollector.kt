package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.CapnoData

/**
 * Collector decorator that forwards only CapnoData messages whose
 * epoch is at or after the minimum accepted epoch.
 *
 * @param downstream Collector for the filtered EpochMessages.
 * @param minAcceptedEpoch The lowest epoch value to forward.
 *        Messages with epoch < minAcceptedEpoch are silently dropped.
 */
internal class EpochCapnoFilterCollector(
    private val downstream: FlowCollector<EpochMessage>,
    private val minAcceptedEpoch: Epoch,
) : FlowCollector<EpochMessage> {
    /**
     * Checks the epoch before the type, so stale messages of any type are dropped. An epoch equal
     * to minAcceptedEpoch passes. Emission runs in the upstream's coroutine with no buffering.
     */
    override suspend fun emit(value: EpochMessage) {
        if (value.epoch < minAcceptedEpoch) return
        if (value.message !is CapnoData) return
        downstream.emit(value)
    }
}

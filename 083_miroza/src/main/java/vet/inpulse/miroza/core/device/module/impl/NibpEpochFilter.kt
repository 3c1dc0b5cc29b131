/*
 * Passes on an EpochMessage only when its epoch is at or after a given start epoch and its payload
 * is a NibpDataMessage; every other message is silently dropped.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage

class NibpEpochFilter(
    private val collector: FlowCollector<EpochMessage>,
    private val epoch: Epoch
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // The comparison is inclusive, so a message stamped with exactly the start epoch is kept.
        if (value.epoch >= epoch && value.message is NibpDataMessage) {
            collector.emit(value)
        }
    }
}

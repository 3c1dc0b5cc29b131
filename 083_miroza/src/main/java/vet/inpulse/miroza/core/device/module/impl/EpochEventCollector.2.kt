package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class EpochEventCollector(
    private val downstream: FlowCollector<EpochMessage>,
    private val epoch: Epoch,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Messages from earlier epochs are dropped; the starting epoch itself passes because the
        // comparison is inclusive.
        if (value.epoch >= epoch) {
            // Non-Wifi-event messages in the current epoch are skipped, not forwarded.
            if (value.message is WifiEventMessage) {
                downstream.emit(value)
            }
        }
    }
}

/*
 * Filters epoch-tagged messages, forwarding only those whose epoch is not older than the given one
 * and whose payload is a Wi-Fi event message. Passing messages stay unchanged and still wrapped.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class WifiEventEpochFilter (
    private val downstream: FlowCollector<EpochMessage>,
    private val epoch: Epoch,
): FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        if (value.epoch < epoch || value.message !is WifiEventMessage) return
        downstream.emit(value)
    }
}

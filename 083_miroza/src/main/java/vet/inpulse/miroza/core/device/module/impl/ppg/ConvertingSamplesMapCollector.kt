/*
 * Adapts a collector of PPG module packets so it can receive whole PPG data messages, unwrapping
 * each message's data field and forwarding it downstream.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample

internal class ConvertingSamplesMapCollector(
    private val collector: FlowCollector<ModulePacket<PpgModuleSample>>
) : FlowCollector<PpgDataMessage> {

    override suspend fun emit(value: PpgDataMessage) {
        collector.emit(value.data)
    }
}

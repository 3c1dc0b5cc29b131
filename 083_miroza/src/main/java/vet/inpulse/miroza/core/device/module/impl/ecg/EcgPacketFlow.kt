/*
 * Adapts a flow of ECG data messages into a flow of ECG sample packets and does no work until it
 * is collected.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.ModulePacket

class EcgPacketFlow(
    private val source: Flow<EcgDataMessage>,
) : Flow<ModulePacket<EcgModuleSample>> {
    override suspend fun collect(collector: FlowCollector<ModulePacket<EcgModuleSample>>) {
        // Each collect call wraps the caller's collector in a new EcgPacketCollector and collects
        // the source again.
        source.collect(EcgPacketCollector(collector))
    }
}

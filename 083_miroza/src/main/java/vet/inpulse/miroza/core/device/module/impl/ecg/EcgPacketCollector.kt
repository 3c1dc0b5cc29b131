/*
 * Lets a collector of ECG module packets sit where ECG data messages are collected, forwarding
 * only each message's packet.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.ModulePacket

class EcgPacketCollector(
    private val downstream: FlowCollector<ModulePacket<EcgModuleSample>>,
) : FlowCollector<EcgDataMessage> {
    override suspend fun emit(value: EcgDataMessage) {
        // Suspends until the downstream collector accepts the packet.
        downstream.emit(value.data)
    }
}

/*
 * Generic collector that casts each incoming value to EcgDataMessage and passes its data packet to
 * the downstream collector.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.ModulePacket

class LegacyEcgModuleImplStartConvertingEcgDataMapCollector<T>(private val downstream: FlowCollector<ModulePacket<EcgModuleSample>>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is unchecked, so any other value type fails here with ClassCastException and nothing
        // is emitted.
        value as EcgDataMessage
        return downstream.emit(value.data)
    }
}

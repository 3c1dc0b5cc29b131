/*
 * Turns a flow of EcgDataMessage into a flow of ModulePacket<EcgModuleSample>. It does this by
 * wrapping each downstream collector in a map collector, which forwards every message's data
 * field.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.ModulePacket

class LegacyEcgModuleImplStartConvertingEcgDataMap(private val upstream: Flow<EcgDataMessage>) :
    Flow<ModulePacket<EcgModuleSample>> {
    override suspend fun collect(collector: FlowCollector<ModulePacket<EcgModuleSample>>) {
        // Each call to collect starts a new collection of upstream, and nothing runs before
        // collect is called.
        return upstream.collect(LegacyEcgModuleImplStartConvertingEcgDataMapCollector<EcgDataMessage>(collector))
    }
}

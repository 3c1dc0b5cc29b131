/*
 * Forwards the sampleId of each EcgData value to an Int collector.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.data.EcgData

class LegacyEcgModuleImplStartMonitoringLostSamplesMapCollector<T>(private val downstream: FlowCollector<Int>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any non-EcgData value throws ClassCastException before anything is emitted.
        value as EcgData
        return downstream.emit(value.sampleId)
    }
}

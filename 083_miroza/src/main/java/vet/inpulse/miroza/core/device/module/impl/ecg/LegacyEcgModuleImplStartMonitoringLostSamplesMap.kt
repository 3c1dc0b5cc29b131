/*
 * Maps a flow of EcgData to a flow of their sampleId integers. It does this by routing each
 * element through a map collector that wraps the downstream collector.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.data.EcgData

class LegacyEcgModuleImplStartMonitoringLostSamplesMap(private val upstream: Flow<EcgData>) :
    Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        return upstream.collect(LegacyEcgModuleImplStartMonitoringLostSamplesMapCollector<EcgData>(collector))
    }
}

/*
 * Adapts an integer collector to accept EcgData by forwarding only each sample's sampleId
 * downstream and dropping the other fields.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgData

internal class SampleIdMappingCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<EcgData> {
    override suspend fun emit(value: EcgData) {
        downstream.emit(value.sampleId)
    }
}

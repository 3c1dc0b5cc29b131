package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgData

/**
 * Passes the sampleId of each EcgData sample on to the downstream collector.
 */
internal class LostSamplesMapCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<EcgData> {

    /**
     * Only the sampleId goes downstream, so gap detection needs no other sample data.
     */
    override suspend fun emit(value: EcgData) {
        downstream.emit(value.sampleId)
    }

}

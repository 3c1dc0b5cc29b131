package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Projects the incoming flow to the [vet.inpulse.miroza.core.device.data.PpgData.sampleId] integer.
 */
class PpgSampleIdFlow(private val source: Flow<Any?>) : Flow<Int> {
    /**
     * The flow is cold: each collect starts a new collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(MappedPpgCollector(collector))
    }
}

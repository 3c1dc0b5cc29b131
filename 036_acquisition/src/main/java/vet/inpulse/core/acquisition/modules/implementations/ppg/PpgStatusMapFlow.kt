package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the statuses of the processed PPG items in [original].
 */
internal class PpgStatusMapFlow(private val original: Flow<PpgAcquisitionControllerModuleImpl.ProcessedPpgData>) :
    Flow<PpgStatus> {
    override suspend fun collect(collector: FlowCollector<PpgStatus>) {
        // Every item yields one status, including repeats; deduplication happens in the change
        // filter.
        original.collect(PpgStatusMapCollector(collector))
    }
}

/*
 * Adapts a status collector to receive processed PPG items, forwarding each item's status and
 * dropping the rest.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each processed PPG item to its status.
 */
internal class PpgStatusMapCollector(private val downstream: FlowCollector<PpgStatus>) :
    FlowCollector<PpgAcquisitionControllerModuleImpl.ProcessedPpgData> {
    override suspend fun emit(
        value: PpgAcquisitionControllerModuleImpl.ProcessedPpgData
    ) {
        // Suspends until the downstream collector has handled the status.
        downstream.emit(value.status)
    }
}

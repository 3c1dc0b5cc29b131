package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the statuses of [original] that differ from the controller's current status.
 */
internal class PpgStatusChangeFilterFlow(
    private val original: Flow<PpgStatus>,
    private val impl: PpgAcquisitionControllerModuleImpl,
) : Flow<PpgStatus> {
    override suspend fun collect(collector: FlowCollector<PpgStatus>) {
        // Each collection wraps the collector in a fresh filter, with no state of its own beyond
        // the controller.
        original.collect(PpgStatusChangeFilterCollector(collector, impl))
    }
}

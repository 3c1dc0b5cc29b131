package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only statuses that differ from the one currently held by the controller.
 */
internal class PpgStatusChangeFilterCollector(
    private val downstream: FlowCollector<PpgStatus>,
    private val impl: PpgAcquisitionControllerModuleImpl,
) : FlowCollector<PpgStatus> {
    override suspend fun emit(value: PpgStatus) {
        // Compared against the controller's current status at the moment each value arrives, so
        // only transitions reach downstream.
        if (value != impl.ppgStatusStream.value) {
            downstream.emit(value)
        }
    }
}

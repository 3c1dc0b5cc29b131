package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores each received status in the controller's status stream.
 */
internal class PpgStatusCollector(private val impl: PpgAcquisitionControllerModuleImpl) :
    FlowCollector<PpgStatus> {
    override suspend fun emit(value: PpgStatus) {
        // Overwrites the current value; consumers of ppgStatusStream see the latest status only.
        impl.ppgStatusStream.value = value
    }
}

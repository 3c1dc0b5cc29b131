/*
 * Collects the handler's controller flow with an AcquisitionControllerCollector, suspending until
 * that collection ends.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler

internal class AcquisitionControllerWatcher(
    private val acquisition: RecordAcquisitionHandler,
    private val viewModel: EcgAcquisitionDeviceViewModel
) {
    suspend fun watch(scope: CoroutineScope) {
        try {
            acquisition.acquisitionController.collect(AcquisitionControllerCollector(viewModel, scope))
        } finally {
            viewModel.resetAcquisitionModules(scope)
        }
    }
}

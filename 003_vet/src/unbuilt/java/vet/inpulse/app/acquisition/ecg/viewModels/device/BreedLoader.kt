/*
 * Loads the record patient's breed through the view model's repositories and stores it in the
 * breed state.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.update

import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.utils.loadPatientBreedOrNull

internal class BreedLoader(
    private val viewModel: EcgAcquisitionDeviceViewModel,
    private val acquisition: RecordAcquisitionHandler
) {
    suspend fun load() {
        val breed = loadPatientBreedOrNull(
            viewModel.repo,
            acquisition.record.patientId,
            viewModel.stringsRepository
        )
        // The lambda ignores the previous value, so any earlier breed is overwritten.
        viewModel.breed.update { breed }
    }
}

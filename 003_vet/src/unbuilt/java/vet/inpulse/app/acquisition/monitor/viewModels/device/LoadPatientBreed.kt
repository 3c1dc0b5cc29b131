/*
 * Looks up the recorded patient's breed through the repositories and writes the result into the
 * breed state.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.loadPatientBreedOrNull

internal suspend fun MonitorAcquisitionDeviceViewModel.loadPatientBreed() {
    val loaded = loadPatientBreedOrNull(repo, acquisitionHandler.record.patientId, stringsRepository)
    breed.update { loaded }
}

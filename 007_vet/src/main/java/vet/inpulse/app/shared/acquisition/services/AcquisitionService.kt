/*
 * Declares the contract for acquisitions keyed by RecordRef: a caller starts one from a Record and
 * species, gets refs from the two flows, and uses each ref to finish it or to look up its handler
 * or view model.
 */
package vet.inpulse.app.shared.acquisition.services

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Record
import vet.inpulse.miroza.core.device.DeviceType

interface AcquisitionService {

    val currentAcquisitions: StateFlow<Set<RecordRef>>
    val newAcquisitions: SharedFlow<RecordRef>

    fun startNewAcquisition(record: Record, species: KnownSpecies)
    fun finishAcquisition(ref: RecordRef)
    /**
     * Nullable, unlike getAcquisitionViewModel, so callers must handle a ref with no handler.
     */
    fun getAcquisitionHandler(ref: RecordRef): RecordAcquisitionHandler?

    fun getAcquisitionViewModel(ref: RecordRef): AcquisitionViewModel

    fun getAcquisitionFromDeviceType(deviceType: DeviceType): RecordRef?
}

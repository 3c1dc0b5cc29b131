package vet.inpulse.app.shared.acquisition.services

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Record
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatistics

interface RecordAcquisitionHandler {

    val record: Record

    val connectionState: StateFlow<DeviceConnectionState>
    /**
     * Null until an acquisition has been started; readers must handle the absent controller.
     */
    val acquisitionController: StateFlow<AcquisitionController?>
    val species: StateFlow<KnownSpecies>
    /**
     * Null while no persistence handler is available, so saving can lag behind acquisition.
     */
    val persistenceHandler: StateFlow<AcquisitionPersistenceHandler?>
    /**
     * Unlike the read-only flows above, this and canRecord are exposed as mutable, so callers may
     * write them directly.
     */
    val connectionStatistics: MutableStateFlow<ChannelStatistics?>
    val canRecord: MutableStateFlow<Boolean>


    /**
     * Starts the acquisition from the given device.
     *
     * @param device The device to acquire from
     */
    fun startAcquisition(device: Device)

    /**
     * Finishes the record
     */
    fun finishRecord()

    /**
     * Changes the species used for the acquisition
     */
    fun changeSpecies(species: KnownSpecies)
}

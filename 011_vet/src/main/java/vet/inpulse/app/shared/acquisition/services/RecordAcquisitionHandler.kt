/*
 * Declares the contract for one record's acquisition session, exposing the record, device
 * connection, acquisition controller, species and persistence as observable state flows, and
 * taking commands to start acquiring from a device, finish the record and change species.
 */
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
    val acquisitionController: StateFlow<AcquisitionController?>
    val species: StateFlow<KnownSpecies?>
    val persistenceHandler: StateFlow<AcquisitionPersistenceHandler?>

    /**
     * Unlike the read-only flows above, this flow and canRecord are mutable, so any holder of the
     * handler can write them.
     */
    val connectionStatistics: MutableStateFlow<ChannelStatistics?>
    val canRecord: MutableStateFlow<Boolean>
    val isSimulation: StateFlow<Boolean>


    fun startAcquisition(device: Device)

    fun finishRecord()

    fun changeSpecies(species: KnownSpecies)
}

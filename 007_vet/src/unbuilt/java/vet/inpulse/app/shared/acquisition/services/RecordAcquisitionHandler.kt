/*
 * Describes the live state of one record's acquisition. The record itself is fixed. Connection
 * state, controller, species and persistence handler are read-only state flows whose values can
 * change. Statistics and the recording flag are mutable flows that outside code can write. The
 * commands start acquisition on a device with a record type, finish the record, or change species.
 */
package vet.inpulse.app.shared.acquisition.services

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatistics

interface RecordAcquisitionHandler {

    val record: Record

    val connectionState: StateFlow<DeviceConnectionState>
    val acquisitionController: StateFlow<AcquisitionController>
    val species: StateFlow<KnownSpecies>
    val persistenceHandler: StateFlow<AcquisitionPersistenceHandler>

    /**
     * Mutable, unlike the flows above, so any holder of the handler can push new statistics.
     */
    val connectionStatistics: MutableStateFlow<ChannelStatistics>

    val canRecord: MutableStateFlow<Boolean>

    fun startAcquisition(device: Device, recordType: RecordType)
    fun finishRecord()
    fun changeSpecies(species: KnownSpecies)
}

/*
 * Declares suspending factories that build an AcquisitionPersistenceHandler for each acquisition
 * kind: ECG, PPG, a multi-controller monitor and an NIBP scan. Each factory takes a target record,
 * a coroutine scope, device connection metadata and the matching controller module. Timing
 * settings are Duration parameters with defaults.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.DeviceConnectionMetadata
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.Record
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

interface IAcquisitionPersistenceConfigurator {
    /**
     * ECG defaults are a 10-second save-back time, a 2-second forward period, a 5-second minimum
     * save and a 1-second display update interval; here scope comes before deviceConnection.
     */
    suspend fun setupEcgPersistence(
        record: Record,
        acquisitionModule: EcgAcquisitionControllerModule,
        scope: CoroutineScope,
        deviceConnection: DeviceConnectionMetadata,
        saveBackTime: Duration = 10.seconds,
        saveForwardPeriod: Duration = 2.seconds,
        minimumTimeToSave: Duration = 5.seconds,
        forwardSaveUpdateDisplayInterval: Duration = 1.seconds
    ): AcquisitionPersistenceHandler

    /**
     * Unlike ECG, deviceConnection comes before scope, so callers passing these by position must
     * follow this order; it also adds a 6-second default initial delay before forward saving.
     */
    suspend fun setupPpgPersistence(
        record: Record,
        acquisitionModule: PpgAcquisitionControllerModule,
        deviceConnection: DeviceConnectionMetadata,
        scope: CoroutineScope,
        saveBackTime: Duration = 10.seconds,
        saveForwardPeriod: Duration = 2.seconds,
        minimumTimeToSave: Duration = 5.seconds,
        saveForwardInitialDelay: Duration = 6.seconds,
        forwardSaveUpdateDisplayInterval: Duration = 1.seconds
    ): AcquisitionPersistenceHandler

    /**
     * Takes a set of recordable types and a list of controllers, with a 5-second default save
     * period; its return type is nullable, so callers must handle a missing handler.
     */
    suspend fun setupMonitorPersistence(
        scope: CoroutineScope,
        record: AnestheticRecord,
        recordableTypes: Set<DiscreteAcquisitionPersistenceRecordableType>,
        deviceConnection: DeviceConnectionMetadata,
        controllers: List<AcquisitionControllerModule>, // Pass the controllers it needs
        savePeriod: Duration = 5.seconds
    ): AcquisitionPersistenceHandler?

    suspend fun setupBpScanPersistence(
        record: NibpRecord,
        scope: CoroutineScope,
        deviceConnection: DeviceConnectionMetadata,
        controller: NibpAcquisitionControllerModule
    ): AcquisitionPersistenceHandler
}

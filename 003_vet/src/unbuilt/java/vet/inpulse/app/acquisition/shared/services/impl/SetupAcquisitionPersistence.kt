/*
 * Picks and configures the persistence handler for the current record type, then publishes it in
 * the handler's persistenceHandler state. ECG records take their module from ctrl, run
 * ecgLaunchBlock while connected and persist into a new supervisor scope on the IO dispatcher.
 * Anesthetic and NIBP records set canRecord and persist in the handler's own scope. When
 * wasRecording is set, persistence restarts once the controller is connected.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.AppDispatchers
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.NibpRecord

internal suspend fun RecordAcquisitionHandlerImpl.setupAcquisitionPersistence(
    controller: AcquisitionController,
    ctrl: AcquisitionController
) {
    // The supervisor job keeps one failing child from cancelling the other persistence coroutines
    // in this scope.
    val recordScope = CoroutineScope(SupervisorJob() + AppDispatchers.io + CoroutineName("AcquisitionPersistence"))
    val persistenceHandler: AcquisitionPersistenceHandler = when (record) {
        is EcgRecord -> {
            // Throws IllegalArgumentException when ctrl has no ECG module; otherwise the first one
            // found is used.
            val ecgControllerModule =
                requireNotNull(ctrl.modules.filterIsInstance<EcgAcquisitionControllerModule>().firstOrNull())
            controller.launchWhileConnected {
                ecgLaunchBlock(ecgControllerModule)
            }

            acquisitionPersistenceConfigurator.setupEcgPersistence(
                record = record,
                recordingScope = recordScope,
                deviceConnectionMetadata = ctrl.deviceConnectionMetadata,
                ecgControllerModule = ecgControllerModule,
            )
        }

        is AnestheticRecord -> {
            canRecord.update { true }
            // Records every DiscreteAcquisitionPersistenceRecordableType entry and hands over all
            // of ctrl's modules.
            acquisitionPersistenceConfigurator.setupMonitorPersistence(
                recordingScope = scope,
                anestheticRecord = record as AnestheticRecord,
                recordableSet = DiscreteAcquisitionPersistenceRecordableType.entries.toSet(),
                deviceConnectionMetadata = ctrl.deviceConnectionMetadata,
                modules = ctrl.modules
            )
        }

        is NibpRecord -> {
            canRecord.update { true }
            // As in the ECG branch, a missing NIBP module throws before the BP scan persistence is
            // configured.
            val nibpControllerModule =
                requireNotNull(ctrl.modules.filterIsInstance<NibpAcquisitionControllerModule>().firstOrNull())

            acquisitionPersistenceConfigurator.setupBpScanPersistence(
                bpScanRecord = record as NibpRecord,
                recordingScope = scope,
                deviceConnectionMetadata = ctrl.deviceConnectionMetadata,
                nibpControllerModule = nibpControllerModule,
            )
        }
    }

    // Reached only if setup did not throw, so a failure above leaves the previous handler in
    // place.
    this@setupAcquisitionPersistence.persistenceHandler.update { persistenceHandler }

    // The restart runs as a child coroutine inside launchWhileConnected and uses the handler just
    // built.
    if (wasRecording) {
        controller.launchWhileConnected {
            launch {
                restartPersistenceBlock(persistenceHandler)
            }
        }
    }
}

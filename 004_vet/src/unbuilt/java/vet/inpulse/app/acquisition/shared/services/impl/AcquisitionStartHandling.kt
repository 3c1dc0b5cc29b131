/*
 * Picks and configures a persistence handler for the current record by its type (ECG, anesthetic
 * or NIBP), using the modules and connection metadata of the inner controller. The handler is then
 * stored in persistenceHandler, and if recording was already on, handling is relaunched on the
 * outer controller.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import vet.inpulse.app.AppDispatchers
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.NibpRecord

/**
 * Sets up persistence for the current record once [ctrl] is available.
 * Background work is launched on the outer [controller], not on [ctrl].
 */
internal suspend fun RecordAcquisitionHandlerImpl.startAcquisitionHandling(
    controller: AcquisitionController,
    ctrl: AcquisitionController,
) {
    // The when matches on this local copy, while the branches still read this.record and cast it.
    val record = record
    val handler = when (record) {
        is EcgRecord -> {
            // Throws IllegalArgumentException if ctrl has no ECG module, so nothing is launched or
            // stored.
            val module = requireNotNull(
                ctrl.modules
                    .filterIsInstance<EcgAcquisitionControllerModule>()
                    .firstOrNull()
            )

            controller.launchWhileConnected(ecgModuleHandler(module, this))
            // ECG persistence gets its own supervised scope on the io dispatcher instead of scope,
            // so one failing child does not cancel its siblings.
            val recordScope = CoroutineScope(SupervisorJob() + AppDispatchers.io + CoroutineName("AcquisitionPersistence"))
            acquisitionPersistenceConfigurator.setupEcgPersistence(
                this.record,
                module,
                recordScope,
                ctrl.deviceConnectionMetadata,
            )
        }

        is AnestheticRecord -> {
            // Unlike the ECG branch, this branch enables recording directly.
            canRecord.update { true }
            // Every discrete recordable type is passed, so all of them are persisted.
            acquisitionPersistenceConfigurator.setupMonitorPersistence(
                scope,
                this.record as AnestheticRecord,
                DiscreteAcquisitionPersistenceRecordableType.entries.toSet(),
                ctrl.deviceConnectionMetadata,
                ctrl.modules,
            )
        }

        is NibpRecord -> {
            canRecord.update { true }
            val module = requireNotNull(ctrl.modules.filterIsInstance<NibpAcquisitionControllerModule>().firstOrNull())
            acquisitionPersistenceConfigurator.setupBpScanPersistence(
                this.record as NibpRecord,
                scope,
                ctrl.deviceConnectionMetadata,
                module
            )
        }
    }

    persistenceHandler.update {
        handler
    }

    // The handler is only relaunched when recording was already under way.
    if (wasRecording) {
        controller.launchWhileConnected(acquisitionHandlerLambda(this, handler))
    }
}

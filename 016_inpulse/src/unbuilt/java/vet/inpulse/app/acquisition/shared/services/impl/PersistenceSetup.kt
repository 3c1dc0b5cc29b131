/*
 * Builds a persistence handler chosen by the concrete type of the owner's record, publishes it on
 * the owner, and restarts recording if the owner was recording before. ECG records tie canRecord
 * to a live sampling-rate watcher, while anesthetic and NIBP records set it to true at once.
 * Because RecordingStarter waits for canRecord, a resumed ECG recording begins only once the
 * watcher reports an accepted rate with the pads inactive.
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
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.NibpRecord

suspend fun PersistenceSetup(
    owner: RecordAcquisitionHandlerImpl,
    controller: AcquisitionController,
    ctrl: AcquisitionController,
) {
    val handler: AcquisitionPersistenceHandler = when (owner.record) {
        is EcgRecord -> {
            // Only the first ECG module is used. Without one, setup fails with
            // IllegalArgumentException before anything is published.
            val module = ctrl.modules.filterIsInstance<EcgAcquisitionControllerModule>()
                .firstOrNull()
                ?: throw IllegalArgumentException("Required value was null.")

            // The watcher, launched through the controller's launchWhileConnected, keeps canRecord
            // in step with the pads state and the sampling rate.
            controller.launchWhileConnected {
                SamplingRateWatcher(module, owner)
            }
            // The SupervisorJob stops one failing child of this scope from cancelling the others.
            // The scope is separate from owner.scope and runs on the IO dispatcher.
            val recordScope = CoroutineScope(
                SupervisorJob() + AppDispatchers.io + CoroutineName("AcquisitionPersistence")
            )

            owner.acquisitionPersistenceConfigurator.setupEcgPersistence(
                record = owner.record,
                module = module,
                recordScope = recordScope,
                deviceMetadata = ctrl.getDeviceConnectionMetadata()
            )
        }

        is AnestheticRecord ->
            run {
                // No sampling-rate check applies here, so recording is allowed before the monitor
                // persistence is configured; every discrete recordable type is enabled.
                owner.canRecord.update { true }
                return@run owner.acquisitionPersistenceConfigurator.setupMonitorPersistence(
                    scope = owner.scope,
                    record = owner.record,
                    recordableTypes = DiscreteAcquisitionPersistenceRecordableType.entries.toSet(),
                    deviceConnectionMetadata = ctrl.getDeviceConnectionMetadata(),
                    acquisitionModules = ctrl.modules
                )
            }

        is NibpRecord -> {
            // Recording is allowed up front, as with anesthetic records.
            owner.canRecord.update { true }

        // As with ECG, a missing NIBP module aborts setup with IllegalArgumentException.
        val module = ctrl.modules.filterIsInstance<NibpAcquisitionControllerModule>()
                .firstOrNull()
                ?: throw IllegalArgumentException("Required value was null.")

            owner.acquisitionPersistenceConfigurator.setupBpScanPersistence(
            record = owner.record,
            scope = owner.scope,
            deviceConnectionMetadata = ctrl.getDeviceConnectionMetadata(),
            nibpAcquisitionModule = module
        )}

    }
    // Published before any restart is launched, so the handler is already set on the owner when
    // recording resumes.
    owner.persistenceHandler.update { handler }

    // Only an owner that was recording before is restarted, and RecordingStarter then waits until
    // canRecord is true.
    if (owner.wasRecording) {
        controller.launchWhileConnected {
            RecordingStarter(owner, handler)
        }
    }
}

package vet.inpulse.app.acquisition.shared.services.impl

import kotlin.coroutines.AbstractCoroutineContextElement

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import vet.inpulse.app.AppDispatchers
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType
import vet.inpulse.core.client.acquisition.persistence.IAcquisitionPersistenceConfigurator
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.NibpRecord

internal class RecordAcquisitionHandlerImpl(
    private val acquisitionRegistryService: AcquisitionRegistryService,
    val acquisitionPersistenceConfigurator: IAcquisitionPersistenceConfigurator,
    loggerFactory: vet.inpulse.core.logging.LoggerFactory
) : RecordAcquisitionHandler {
    private val logger = loggerFactory.getLogger("RecordAcquisitionHandler: Acquisition")

    // Logs the failure, stops recording and tries to reconnect to the last known device.
    private inner class AcquisitionExceptionHandler(
        key: CoroutineExceptionHandler.Key,
        private val impl: RecordAcquisitionHandlerImpl
    ) : kotlinx.coroutines.CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
        override fun handleException(context: kotlin.coroutines.CoroutineContext, exception: Throwable) {
            impl.logger.e(exception) { "Uncaught exception in acquisition scope: ${exception.message}" }
            impl.canRecord.update { false }
            // Read once so the null check and the reconnect use the same value; with no known
            // device, recording just stops without a reconnect.
            val deviceInfo = impl.lastDeviceInfo
            if (deviceInfo != null) {
                // Reconnect runs in the handler's own scope rather than the failed coroutine's
                // context, which has already completed with the exception.
                impl.scope.launch {
                    impl.tryToReconnect(deviceInfo, exception)
                }
            }
        }
    }

    /**
     * Registered under the CoroutineExceptionHandler key so coroutine contexts that include it
     * route uncaught failures here.
     */
    private val acquisitionExceptionHandler = AcquisitionExceptionHandler(kotlinx.coroutines.CoroutineExceptionHandler, this)


    private suspend fun setUpPersistence(acquisitionController: AcquisitionController, controller: AcquisitionController) {
        val persistenceHandler = when (record) {
            is EcgRecord -> {
                // Throws IllegalArgumentException if the controller has no ECG module, so ECG
                // records need a device that exposes one.
                val ecgModule = requireNotNull(controller.modules.filterIsInstance<EcgAcquisitionControllerModule>().firstOrNull())
                acquisitionController.launchWhileConnected(connectedHandler = consumeEcgRawPacketRecord(ecgModule, this))
                // The ECG persistence gets a scope with a SupervisorJob, so one failing child does
                // not cancel its siblings, and uncaught failures reach
                // acquisitionExceptionHandler.
                val acquisitionPersistenceScope = CoroutineScope(SupervisorJob() + AppDispatchers.io + CoroutineName("AcquisitionPersistence") + acquisitionExceptionHandler)
                acquisitionPersistenceConfigurator.setupEcgPersistence(record, ecgModule, acquisitionPersistenceScope, controller.deviceConnectionMetadata)
            }

            is AnestheticRecord -> {
                // Monitor and NIBP branches enable recording before persistence is configured; the
                // ECG branch leaves canRecord unchanged here.
                canRecord.update { true }
                acquisitionPersistenceConfigurator.setupMonitorPersistence(
                    scope = scope,
                    record = record as AnestheticRecord,
                    dataFrequency = DiscreteAcquisitionPersistenceRecordableType.entries.toSet(),
                    connectionMetadata = controller.deviceConnectionMetadata,
                    modules = controller.modules
                )
            }

            is NibpRecord -> {
                canRecord.update { true }
                // Same rule for NIBP: setup fails with IllegalArgumentException when no NIBP
                // module is present.
                val nibpModule = requireNotNull(controller.modules.filterIsInstance<NibpAcquisitionControllerModule>().firstOrNull())
                acquisitionPersistenceConfigurator.setupBpScanPersistence(
                    record = record as NibpRecord,
                    scope = scope,
                    connectionMetadata = controller.deviceConnectionMetadata,
                    nibpModule = nibpModule
                )
            }
        }
        // Published only after the branch's setup has returned, so readers never see a handler for
        // a half-configured record.
        this.persistenceHandler.update { persistenceHandler }

        // Resuming runs after the handler is published, so the resume handler is built from the
        // same handler readers see.
        if (wasRecording) {
            acquisitionController.launchWhileConnected(connectedHandler = resumeHandler(this, persistenceHandler))
        }
    }
}

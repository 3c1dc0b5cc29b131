package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.AcquisitionModuleRequest
import vet.inpulse.core.acquisition.AcquisitionStarter
import vet.inpulse.core.acquisition.RequestedEcgSamplingRate
import vet.inpulse.core.acquisition.getAcquisitionLogModule
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.IAcquisitionPersistenceConfigurator
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatistics
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.shared.utils.childScope
import kotlin.coroutines.AbstractCoroutineContextElement
import vet.inpulse.app.AppDispatchers
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.NibpRecord

class RecordAcquisitionHandlerImpl(
    override val record: Record,
    species: KnownSpecies
) :
    RecordAcquisitionHandler, KoinComponent {
    val logger = getAcquisitionLogModule().getLogger("AcquisitionManager")
    private val appPreferences: AppPreferences by inject()
    private val acquisitionStarter: AcquisitionStarter by inject()
    val db: ClientDataRepository by inject()
    val deviceLocator: DeviceLocatorService by inject()
    val acquisitionPersistenceConfigurator: IAcquisitionPersistenceConfigurator by inject()

    var lastDeviceInfo: DeviceInfo? = null

    internal val acquisitionExceptionHandler: CoroutineExceptionHandler =
        createAcquisitionExceptionHandler(CoroutineExceptionHandler.Key, this)
    /**
     * SupervisorJob keeps one failed child, such as a reconnect or supervisor coroutine, from
     * cancelling its siblings; uncaught failures go to acquisitionExceptionHandler instead.
     */
    val scope: CoroutineScope =
        CoroutineScope(Dispatchers.Default + SupervisorJob() + acquisitionExceptionHandler)
    override val acquisitionController: MutableStateFlow<AcquisitionController?> = MutableStateFlow(null)
    override val connectionState: MutableStateFlow<DeviceConnectionState> = MutableStateFlow(DeviceConnectionState.Disconnected)
    override val species: MutableStateFlow<KnownSpecies> = MutableStateFlow(species)
    override val persistenceHandler: MutableStateFlow<AcquisitionPersistenceHandler?> = MutableStateFlow(null)

    var connectionSupervisorJob: Job? = null
    var wasRecording = false
    private var currentEcgSamplingRate: EcgSamplingRate? = null

    override val connectionStatistics: MutableStateFlow<ChannelStatistics?> = MutableStateFlow(null)
    override val canRecord: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val isSimulation: MutableStateFlow<Boolean> = MutableStateFlow(false)

    override fun startAcquisition(device: Device) {
        // Kept so a later reconnect knows which device was last requested, even if starting fails.
        lastDeviceInfo = device.deviceInfo
        isSimulation.update { device.interfaceInfo is DeviceInterfaceInfo.Virtual }
        // State becomes Connecting before the coroutine starts, so observers see it as soon as
        // this call returns.
        connectionState.update { DeviceConnectionState.Connecting(device.deviceInfo.macAddress) }
        scope.launch {
            val recordType = record.recordType()
            // Record types other than anesthetic, NIBP and ECG request the unknown module set.
            val modules = when (recordType) {
                RecordType.ANESTHETIC_RECORD -> AcquisitionModuleRequest.all()
                RecordType.NIBP_RECORD -> AcquisitionModuleRequest.onlyNibp()
                RecordType.ECG_RECORD -> AcquisitionModuleRequest.onlyEcg()
                else -> AcquisitionModuleRequest.unknown()
            }
            val isNetworkInterface = device.interfaceInfo is DeviceInterfaceInfo.Network
            val isUsbInterface = device.interfaceInfo is DeviceInterfaceInfo.Usb
            val experimental = appPreferences.advancedEcgSamplingFrequency.value
            // A rate kept in currentEcgSamplingRate wins over preferences. Otherwise the
            // experimental per-interface preference applies, and without the experimental flag the
            // request is always 500 Hz. Example: experimental on and a USB device picks the USB
            // preference, not Bluetooth.
            val desiredSamplingRate = currentEcgSamplingRate ?: when {
                // experimental
                experimental && isNetworkInterface ->
                    appPreferences.wifiSelectedSamplingFrequency.first().let { freq ->
                        when (freq) {
                            DeviceInterfaceSamplingFrequency.HZ_500 -> EcgSamplingRate.Hz500
                            DeviceInterfaceSamplingFrequency.HZ_1000 -> EcgSamplingRate.Hz1000
                            DeviceInterfaceSamplingFrequency.HZ_2000 -> EcgSamplingRate.Hz2000
                            DeviceInterfaceSamplingFrequency.HZ_4000 -> EcgSamplingRate.Hz4000
                        }
                    }

                experimental && isUsbInterface ->
                    appPreferences.usbSelectedSamplingFrequency.first()
                        .let { freq ->
                            when (freq) {
                                DeviceInterfaceSamplingFrequency.HZ_500 -> EcgSamplingRate.Hz500
                                DeviceInterfaceSamplingFrequency.HZ_1000 -> EcgSamplingRate.Hz1000
                                DeviceInterfaceSamplingFrequency.HZ_2000 -> EcgSamplingRate.Hz2000
                                DeviceInterfaceSamplingFrequency.HZ_4000 -> EcgSamplingRate.Hz4000
                            }
                        }

                // Any device that is neither network nor USB falls through to the Bluetooth
                // preference, including virtual devices.
                experimental ->
                    appPreferences.bluetoothSelectedSamplingFrequency.first()
                        .let { freq ->
                            when (freq) {
                                DeviceInterfaceSamplingFrequency.HZ_500 -> EcgSamplingRate.Hz500
                                DeviceInterfaceSamplingFrequency.HZ_1000 -> EcgSamplingRate.Hz1000
                                DeviceInterfaceSamplingFrequency.HZ_2000 -> EcgSamplingRate.Hz2000
                                DeviceInterfaceSamplingFrequency.HZ_4000 -> EcgSamplingRate.Hz4000
                            }
                        }

                else -> EcgSamplingRate.Hz500
            }

            logger.d { "desiredFs: $desiredSamplingRate  experimental: $experimental  wifi: $isNetworkInterface" }

            // Persistence runs in a child of the handler scope, so cancelling the handler scope
            // also stops persistence work.
            val childScope = scope.childScope()
            val startAcquisitionController = acquisitionStarter.startAcquisition(
                device = device,
                species = species.value,
                persistenceScope = childScope,
                modules = modules,
                requestedEcgSamplingRate =
                    RequestedEcgSamplingRate.Dynamic(desiredSamplingRate)
            )
            logger.d { "startAcquisition result: $startAcquisitionController" }
            startAcquisitionController
                .onSuccess { controller ->
                    connectionState.update {
                        DeviceConnectionState.Connected(
                            device.deviceInfo,
                            device.`interface`
                        )
                    }
                    // Applied before the controller is published, so collectors of
                    // acquisitionController see the chosen power grid frequency already set.
                    controller.utilityFrequency = appPreferences.selectedPowerGridFrequency.value
                    logger.d { "updating acquisitionController with $controller" }
                    acquisitionController.update { controller }
                    // Only one connection supervisor may run per handler; the one from an earlier
                    // start is cancelled before the new controller gets its own.
                    connectionSupervisorJob?.cancel()
                    connectionSupervisorJob = scope.launch {
                        connectionSupervisor(controller, device)
                    }
                    // Both monitors are tied to the controller's connection and are launched only
                    // after the controller is published and connected.
                    controller.launchWhileConnected(connectedMonitor(this@RecordAcquisitionHandlerImpl, controller))
                    controller.launchWhileConnected(deviceMonitor(device))
                }
                .onFailure { th ->
                    logger.w(th) {"Failed to start acquisition: ${th.message}"}
                    // A failed start leaves recording disabled.
                    canRecord.update { false }

                    // Failure handling runs in its own coroutine on the handler scope, so the
                    // starting coroutine finishes without waiting for it.
                    scope.launch {
                        startAcquisitionFailure(acquisitionStarter, device, startAcquisitionController)
                    }
                }
        }
    }

    internal suspend fun tryToReconnect(
        previouslyConnectedDeviceInfo: DeviceInfo,
        error: Throwable
    ) {
        // The caller's coroutine name is logged to tell which monitor or supervisor triggered the
        // reconnect; it is null when the caller has none.
        val coroutineName = currentCoroutineContext()[CoroutineName]
        logger.d { "Trying to reconnect to device: $error (called from $coroutineName)" }

        // A new reconnect attempt replaces any attempt still running, so at most one reconnect
        // task is active at a time.
        reconnectJob?.cancel()

        reconnectJob = scope.launch {
            reconnectTask(
                previouslyConnectedDeviceInfo,
                this@RecordAcquisitionHandlerImpl
            )
        }
    }

    /**
     * Declared after tryToReconnect but initialised with the other properties at construction, so
     * it is null before the first reconnect.
     */
    private var reconnectJob: Job? = null

    override fun finishRecord() {
        logger.d { "finishRecord" }
        // Read before cleanup starts, so the Disconnecting state carries the MAC of the controller
        // current at this call; null when no controller was set.
        val deviceMac = acquisitionController.value?.deviceInfo?.macAddress
        connectionState.update { DeviceConnectionState.Disconnecting(deviceMac) }
        scope.launch {
            finishRecordCleanup(deviceMac, this@RecordAcquisitionHandlerImpl)
        }
    }

    /**
     * Only updates the flow; the species passed to acquisitionStarter is read once per start, so a
     * running acquisition keeps its starting species.
     */
    override fun changeSpecies(species: KnownSpecies) {
        this.species.update { species }
    }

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

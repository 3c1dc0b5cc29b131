package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.AcquisitionModuleRequest
import vet.inpulse.core.acquisition.AcquisitionStarter
import vet.inpulse.core.acquisition.RequestedEcgSamplingRate
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType
import vet.inpulse.core.client.acquisition.persistence.IAcquisitionPersistenceConfigurator
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatistics
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.childScope
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Runs the acquisition of one record: connects to the device, sets up the record's persistence,
 * watches the connection and reconnects to the same device (by MAC address) when it drops,
 * resuming the recording if it was running.
 */
class RecordAcquisitionHandlerImpl(
    override val record: Record,
    species: KnownSpecies,
) : RecordAcquisitionHandler, KoinComponent {

    internal val logger: LoggerInterface = acquisitionLogModule.getLogger("AcquisitionManager")

    private val appPreferences: AppPreferences by inject()
    private val acquisitionStarter: AcquisitionStarter by inject()
    private val db: ClientDataRepository by inject()
    private val deviceLocator: DeviceLocatorService by inject()
    private val devicesHolder: DevicesHolder by inject()
    internal val acquisitionPersistenceConfigurator: IAcquisitionPersistenceConfigurator by inject()

    /** Last device an acquisition was started on; a reconnect looks for it again. */
    private var lastDeviceInfo: DeviceInfo? = null

    /**
     * Uncaught failures stop recording and try to reconnect to the last known device, so one failed
     * child never leaves the acquisition silently dead.
     */
    private val acquisitionExceptionHandler = CoroutineExceptionHandler { _, exception ->
        logger.e(exception) { "Uncaught exception in acquisition scope: ${exception.message}" }
        canRecord.update { false }
        val deviceInfo = lastDeviceInfo
        if (deviceInfo != null && !finishing) {
            scope.launch { tryToReconnect(deviceInfo, exception) }
        }
    }

    /**
     * SupervisorJob keeps one failed child (supervisor, reconnect, disconnect) from cancelling the
     * others or the scope itself.
     */
    internal val scope: CoroutineScope =
        CoroutineScope(Dispatchers.Default + SupervisorJob() + acquisitionExceptionHandler)

    override val acquisitionController = MutableStateFlow<AcquisitionController?>(null)
    override val connectionState = MutableStateFlow<DeviceConnectionState>(DeviceConnectionState.Disconnected)
    override val species = MutableStateFlow(species)
    override val persistenceHandler = MutableStateFlow<AcquisitionPersistenceHandler?>(null)
    override val connectionStatistics = MutableStateFlow<ChannelStatistics?>(null)
    override val canRecord: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val isSimulation = MutableStateFlow(false)

    private var connectionSupervisorJob: Job? = null
    private var reconnectJob: Job? = null

    /** Set when the link dropped while recording forward, so the recording resumes after reconnecting. */
    internal var wasRecording = false

    /** Rate of the first successful start; reconnects keep it instead of re-reading preferences. */
    private var currentEcgSamplingRate: EcgSamplingRate? = null

    /** Set by finishRecord; a drop after that is the expected end, not a reason to reconnect. */
    @Volatile
    private var finishing = false

    override fun startAcquisition(device: Device) {
        lastDeviceInfo = device.deviceInfo
        isSimulation.update { device.interfaceInfo is DeviceInterfaceInfo.Virtual }
        // Connecting is published before the coroutine starts, so observers see the attempt at
        // once, even while preference reads or the starter suspend.
        connectionState.update { DeviceConnectionState.Connecting(device.deviceInfo.macAddress) }
        scope.launch {
            val modules = when (record.recordType()) {
                // Anesthetic records request every module, NIBP and ECG records only their own.
                RecordType.ANESTHETIC_RECORD -> AcquisitionModuleRequest.all()
                RecordType.NIBP_RECORD -> AcquisitionModuleRequest.onlyNibp()
                RecordType.ECG_RECORD -> AcquisitionModuleRequest.onlyEcg()
                else -> AcquisitionModuleRequest.unknown()
            }
            val desiredSamplingRate = currentEcgSamplingRate ?: desiredEcgSamplingRate(device)
            logger.d { "desiredFs: $desiredSamplingRate  interface: ${device.interfaceInfo}" }

            val result = acquisitionStarter.startAcquisition(
                device = device,
                species = species.value,
                scope = scope.childScope { CoroutineName("Acquisition ${device.deviceInfo.macAddress}") },
                modules = modules,
                requestedEcgSamplingRate = RequestedEcgSamplingRate.Dynamic(desiredSamplingRate),
            )
            logger.d { "startAcquisition result: $result" }

            result
                .onSuccess { controller -> onAcquisitionStarted(device, controller, desiredSamplingRate) }
                .onFailure { error ->
                    logger.w(error) { "Failed to start acquisition: ${error.message}" }
                    canRecord.update { false }
                    if (!finishing) {
                        tryToReconnect(device.deviceInfo, error)
                    }
                }
        }
    }

    /**
     * Per-interface rates apply only with the advanced ECG sampling setting; without it the
     * request is always 500 Hz.
     */
    private fun desiredEcgSamplingRate(device: Device): EcgSamplingRate {
        if (!appPreferences.advancedEcgSamplingFrequency.value) return EcgSamplingRate.Hz500
        val selected = when (device.interfaceInfo) {
            is DeviceInterfaceInfo.Network -> appPreferences.wifiSelectedSamplingFrequency.value
            is DeviceInterfaceInfo.Usb -> appPreferences.usbSelectedSamplingFrequency.value
            // Any other interface, virtual devices included, uses the Bluetooth preference.
            else -> appPreferences.bluetoothSelectedSamplingFrequency.value
        }
        return selected.toEcgSamplingRate()
    }

    private suspend fun onAcquisitionStarted(
        device: Device,
        controller: AcquisitionController,
        samplingRate: EcgSamplingRate,
    ) {
        currentEcgSamplingRate = samplingRate
        devicesHolder.holdDevice(device)
        connectionState.update { DeviceConnectionState.Connected(device.deviceInfo, device.`interface`) }
        // Taken from the preference once at connect time.
        controller.utilityFrequency = appPreferences.selectedPowerGridFrequency.value
        logger.d { "updating acquisitionController with $controller" }
        acquisitionController.update { controller }

        // Only one supervisor runs per handler; a restart cancels the previous one.
        connectionSupervisorJob?.cancel()
        connectionSupervisorJob = scope.launch(CoroutineName("connectionSupervisor")) {
            superviseConnection(device.deviceInfo, controller)
        }

        // Tied to the connection: these stop when the controller's scope ends.
        controller.launchWhileConnected {
            collectConnectionStatistics(device)
        }

        setUpPersistence(controller)
    }

    /**
     * Waits for the controller's connection to end. An end that finishRecord did not ask for is a
     * dropped link and starts a reconnect.
     */
    private suspend fun superviseConnection(deviceInfo: DeviceInfo, controller: AcquisitionController) {
        try {
            val status = controller.connectionStatus.first {
                it == ChannelStatus.Disconnected || it is ChannelStatus.Error
            }
            if (finishing) return
            val cause = (status as? ChannelStatus.Error)?.e ?: IllegalStateException("Device disconnected")
            tryToReconnect(deviceInfo, cause)
        } catch (e: CancellationException) {
            throw e
        }
    }

    /**
     * Finishes the current persistence (remembering whether it was recording), then waits for the
     * same device, matched by MAC address, and starts the acquisition on it again. A new attempt
     * replaces one still running.
     */
    private suspend fun tryToReconnect(previouslyConnectedDeviceInfo: DeviceInfo, error: Throwable) {
        val coroutineName = currentCoroutineContext()[CoroutineName]
        logger.d { "Trying to reconnect to device: $error (called from $coroutineName)" }
        val deviceMac = previouslyConnectedDeviceInfo.macAddress
        logger.w { "Error during communication with device (MAC: $deviceMac, TYPE: ${previouslyConnectedDeviceInfo.deviceType})" }

        connectionState.update { DeviceConnectionState.Connecting(deviceMac) }
        canRecord.update { false }
        persistenceHandler.value?.let { handler ->
            // Only forward recording is resumed after reconnecting.
            wasRecording = wasRecording || handler.recordingState.value == RecordingState.RECORDING_FORWARD
            handler.finish()
        }
        persistenceHandler.update { null }
        acquisitionController.update { null }
        devicesHolder.free(deviceMac)

        reconnectJob?.cancel()
        reconnectJob = scope.launch(CoroutineName("reconnect $deviceMac")) {
            while (!finishing) {
                val device = runCatching {
                    deviceLocator.locateDevice(deviceMac, previouslyConnectedDeviceInfo.deviceType)
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    logger.w(e) { "Device $deviceMac not found yet: ${e.message}" }
                }.getOrNull()
                if (device != null) {
                    startAcquisition(device)
                    return@launch
                }
                delay(RECONNECT_RETRY_DELAY)
            }
        }
    }

    /**
     * Sets up the persistence of the record's type and publishes it. ECG recording is allowed
     * only while the pads are off and the sampling rate is near nominal; the other types can
     * record at once. A recording interrupted by a dropped link is resumed.
     */
    private suspend fun setUpPersistence(controller: AcquisitionController) {
        val persistenceScope = CoroutineScope(
            SupervisorJob() + AppDispatchers.io + CoroutineName("AcquisitionPersistence") + acquisitionExceptionHandler
        )
        val handler: AcquisitionPersistenceHandler? = when (val record = record) {
            is EcgRecord -> {
                val ecgModule = requireNotNull(controller.modules.filterIsInstance<EcgAcquisitionControllerModule>().firstOrNull()) {
                    "ECG records need a device with an ECG module"
                }
                controller.launchWhileConnected { watchEcgCanRecord(ecgModule) }
                acquisitionPersistenceConfigurator.setupEcgPersistence(
                    record = record,
                    acquisitionModule = ecgModule,
                    scope = persistenceScope,
                    deviceConnection = controller.deviceConnectionMetadata,
                )
            }

            is AnestheticRecord -> {
                canRecord.update { true }
                acquisitionPersistenceConfigurator.setupMonitorPersistence(
                    scope = persistenceScope,
                    record = record,
                    recordableTypes = DiscreteAcquisitionPersistenceRecordableType.entries.toSet(),
                    deviceConnection = controller.deviceConnectionMetadata,
                    controllers = controller.modules,
                )
            }

            is NibpRecord -> {
                canRecord.update { true }
                val nibpModule = requireNotNull(controller.modules.filterIsInstance<NibpAcquisitionControllerModule>().firstOrNull()) {
                    "NIBP records need a device with an NIBP module"
                }
                acquisitionPersistenceConfigurator.setupBpScanPersistence(
                    record = record,
                    scope = persistenceScope,
                    deviceConnection = controller.deviceConnectionMetadata,
                    controller = nibpModule,
                )
            }

            else -> {
                logger.w { "No persistence for record type ${record.recordType()}" }
                null
            }
        }
        // Published only after the setup returned, so readers never see a half-configured handler.
        persistenceHandler.update { handler }

        if (wasRecording && handler != null) {
            wasRecording = false
            controller.launchWhileConnected { RecordingStarter(this@RecordAcquisitionHandlerImpl, handler) }
        }
    }

    /**
     * canRecord follows the pads and the sampling rate: active pads block recording, otherwise the
     * rate must be within 2.5% of nominal (487.5..512.5 Hz for 500 Hz).
     */
    private suspend fun watchEcgCanRecord(module: EcgAcquisitionControllerModule) {
        val nominal = module.nominalSamplingRate.nominal
        val delta = nominal * 0.025
        val range = (nominal - delta)..(nominal + delta)
        combine(module.isPadsActive, module.samplingRate) { padsActive, samplingRate -> padsActive to samplingRate }
            .collect(CanRecordCollector(owner = this, range = range, nominal = nominal))
    }

    override fun finishRecord() {
        logger.d { "finishRecord" }
        finishing = true
        val deviceMac = acquisitionController.value?.deviceInfo?.macAddress ?: lastDeviceInfo?.macAddress
        connectionState.update { DeviceConnectionState.Disconnecting(deviceMac) }
        scope.launch {
            // The supervisor and any reconnect are cancelled first, so stopping the controller is
            // not taken for a dropped link.
            connectionSupervisorJob?.cancel()
            reconnectJob?.cancel()
            deviceMac?.let { mac ->
                logger.d { "free device from device holder: $mac" }
                devicesHolder.free(mac)
            }
            persistenceHandler.value?.let { handler ->
                handler.finish()
                // The record end is written only if something was recorded.
                if (handler.totalRecordedTime.value > Duration.ZERO) {
                    db.updateRecordEnd(record.id, Clock.System.now().toEpochMilliseconds())
                }
            }
            wasRecording = false
            acquisitionController.value?.stopAcquisition()
            acquisitionController.update { null }
            connectionState.update { DeviceConnectionState.Disconnected }
            // Last, so the steps above complete; the handler cannot be reused afterwards.
            scope.cancel()
        }
    }

    /**
     * Only updates the flow; a running acquisition keeps the species it started with.
     */
    override fun changeSpecies(species: KnownSpecies) {
        this.species.update { species }
    }

    private companion object {
        val RECONNECT_RETRY_DELAY = 2.seconds
    }
}

private fun DeviceInterfaceSamplingFrequency.toEcgSamplingRate(): EcgSamplingRate = when (this) {
    DeviceInterfaceSamplingFrequency.HZ_500 -> EcgSamplingRate.Hz500
    DeviceInterfaceSamplingFrequency.HZ_1000 -> EcgSamplingRate.Hz1000
    DeviceInterfaceSamplingFrequency.HZ_2000 -> EcgSamplingRate.Hz2000
    DeviceInterfaceSamplingFrequency.HZ_4000 -> EcgSamplingRate.Hz4000
}

/*
 * Runs live acquisition for one record: it opens a device session, connects it to persistence,
 * watches the link, reconnects to the same device when the link fails, and tears everything down
 * at the end. startAcquisition works on a private scope to get a controller, build a persistence
 * handler and launch a supervisor coroutine that waits for the controller to complete. If that
 * wait throws, tryToReconnect closes the current handler, notes whether it was recording forward,
 * waits for a device with the same MAC address and calls startAcquisition again, which resumes
 * recording. finishRecord stops everything and cancels the scope, so coroutines launched on this
 * instance after that do not run.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.DeviceLocatorService
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.AcquisitionStarter
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.IAcquisitionPersistenceConfigurator
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatistics
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.shared.log.LoggerInterface

class RecordAcquisitionHandlerImpl(
    override val record: Record,
    species: KnownSpecies,
) : KoinComponent, RecordAcquisitionHandler {

    private val appPreferences: vet.inpulse.app.shared.preferences.AppPreferences by inject()

    private val useAdvancedSamplingFrequency: StateFlow<Boolean> = appPreferences.getAdvancedEcgSamplingFrequency()
    private val bluetoothSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency> = appPreferences.getBluetoothSelectedSamplingFrequency()
    private val wifiSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency> = appPreferences.getWifiSelectedSamplingFrequency()
    private val usbSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency> = appPreferences.getUsbSelectedSamplingFrequency()

    private val logger: LoggerInterface = acquisitionLogModule.getLogger("AcquisitionManager")

    private val acquisitionStarter: AcquisitionStarter by inject()

    private val db: ClientDataRepository by inject()

    private val deviceLocator: DeviceLocatorService by inject()

    private val acquisitionPersistenceConfigurator: IAcquisitionPersistenceConfigurator by inject()

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling its siblings or the
     * scope.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override val acquisitionController = MutableStateFlow<AcquisitionController?>(null)

    override val connectionState = MutableStateFlow<DeviceConnectionState>(DeviceConnectionState.Disconnected)

    override val species = MutableStateFlow(species)

    override val persistenceHandler = MutableStateFlow<AcquisitionPersistenceHandler?>(null)

    /**
     * Holds only the most recent supervisor, because each successful start replaces it;
     * finishRecord cancels whichever one is stored here.
     */
    private var connectionSupervisorJob: Job? = null

    /**
     * Written by tryToReconnect, read by the next successful start, and cleared by finishRecord.
     * It is a plain var shared between coroutines on the Default dispatcher.
     */
    private var wasRecording: Boolean = false

    private var currentEcgSamplingRate: EcgSamplingRate? = null

    override val connectionStatistics = MutableStateFlow<ChannelStatistics?>(null)

    override val canRecord = MutableStateFlow<Boolean>(false)

    override fun startAcquisition(device: Device, recordType: RecordType) {
        // Set before launching, so observers see Connecting at once rather than when the coroutine
        // first runs.
        connectionState.update { DeviceConnectionState.Connecting }
        scope.launch {
            val controller = try {
                acquisitionStarter.startAcquisition(device, recordType)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.w { "Failed to start acquisition: $e" }
                connectionState.update { DeviceConnectionState.Disconnected }
                return@launch
            }
            acquisitionController.value = controller
            // A new handler is configured on each successful start, so after a reconnect the
            // finished handler is replaced rather than reused.
            val handler = acquisitionPersistenceConfigurator.configure(record, controller)
            persistenceHandler.value = handler
            // Resume recording if the previous connection was lost while recording
            if (wasRecording) {
                handler.startRecording()
            }
            canRecord.value = true
            connectionState.update { DeviceConnectionState.Connected }
            // The supervisor is a separate child of the scope. Reconnection happens only when
            // awaitCompletion throws and the controller reports deviceInfo. A normal completion
            // changes no state.
            connectionSupervisorJob = scope.launch(CoroutineName("connectionSupervisor")) {
                try {
                    controller.awaitCompletion()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    controller.deviceInfo?.let { tryToReconnect(it, e) }
                }
            }
        }
    }

    /**
     * Called from the supervisor coroutine. It suspends until the device reappears, then hands off
     * to startAcquisition and returns.
     */
    internal suspend fun tryToReconnect(previouslyConnectedDeviceInfo: DeviceInfo, error: Throwable) {
        connectionState.update { DeviceConnectionState.Connecting }
        val coroutineName = currentCoroutineContext()[CoroutineName]
        logger.d { "Trying to reconnect to device: $error (called from $coroutineName)" }
        val deviceMac = previouslyConnectedDeviceInfo.macAddress
        logger.w {
            val deviceType = previouslyConnectedDeviceInfo.deviceType
            "Error during communication with device (MAC: $deviceMac , TYPE: $deviceType)"
        }
        val currentPersistenceHandler = persistenceHandler.value
        // Only RECORDING_FORWARD counts. Any other state, or no handler at all, leaves this false,
        // so the resumed session will not record on its own.
        wasRecording = currentPersistenceHandler?.recordingState?.value == RecordingState.RECORDING_FORWARD
        // The old handler is finished before the wait, which can last indefinitely, so data
        // recorded up to the failure is closed out first.
        currentPersistenceHandler?.finish()
        logger.d { "finished persistenceHandler" }
        // Wait until the same device (matched by MAC address) is found again
        val device = deviceLocator.locateDevicesIndefinitely(listOf(previouslyConnectedDeviceInfo.deviceType))
            .mapNotNull { devices -> devices.find { it.macAddress == deviceMac } }
            .map { it.device }
            .first()
        // startAcquisition launches its own coroutine and returns at once, so this supervisor
        // coroutine ends here while the new session runs on.
        startAcquisition(device, record.recordType())
    }

    override fun finishRecord() {
        logger.d { "finishRecord" }
        connectionState.update { DeviceConnectionState.Disconnecting }
        scope.launch {
            // The device is released in the holder first, using the MAC address of the current
            // controller. If there is no controller, this step is skipped.
            acquisitionController.value?.deviceInfo?.macAddress?.let { mac ->
                logger.d { "free device from device holder: $mac" }
                get<DevicesHolder>().free(mac)
            }
            // The supervisor is cancelled before the controller stops, so the stop cannot be
            // mistaken for a failure that starts a reconnect.
            connectionSupervisorJob?.cancel()
            persistenceHandler.value?.let { handler ->
                handler.finish()
                // The record end is written only if time was actually recorded; for example, a
                // zero total leaves the stored end untouched.
                if (handler.totalRecordedTime.value > Duration.ZERO) {
                    db.updateRecordEnd(record.id, Clock.System.now().toEpochMilliseconds())
                }
            }
            // Cleared so that no later start resumes recording.
            wasRecording = false
            acquisitionController.value?.stopAcquisition()
            connectionState.update { DeviceConnectionState.Disconnected }
            // Cancelled last because this coroutine itself runs in the scope; cancelling earlier
            // would stop the steps above.
            scope.cancel()
        }
    }

    override fun changeSpecies(species: KnownSpecies) {
        // Only the published species changes; the running acquisition and its persistence are not
        // touched here.
        this.species.update { species }
    }

}

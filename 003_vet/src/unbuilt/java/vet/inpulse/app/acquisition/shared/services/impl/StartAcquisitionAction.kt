/*
 * Starts an acquisition on one device for one record type, then sets up reconnection handling and
 * the recording commands. run picks the acquisition modules from the record type, chooses an ECG
 * sampling rate and asks the handler's acquisition starter for a controller. On success it
 * publishes a Connected state, applies the power grid frequency and replaces any earlier
 * connection supervisor. It then stores the controller in the handler and launches recording and
 * device-info logging while connected. The supervisor's two collectors share the inDowntime flag:
 * a disconnect sets it, and a later scan hit on the same serial number clears it and asks the
 * controller to reconnect. On failure, recording is disabled and the handler's controller, USB use
 * and connection state are reset.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import org.koin.core.component.get
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.core.acquisition.AcquisitionModuleRequest
import vet.inpulse.core.acquisition.RequestedEcgSamplingRate
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.shared.utils.getJob
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

internal class StartAcquisitionAction(
    private val recordType: RecordType,
    private val device: Device,
    private val handler: RecordAcquisitionHandlerImpl,
) {
    /**
     * Maps each frequency option one to one onto the protocol rate. The when has no else, so a new
     * enum value will not compile until it is mapped here.
     */
    private fun DeviceInterfaceSamplingFrequency.toEcgSamplingRate(): EcgSamplingRate {
        return when (this) {
            DeviceInterfaceSamplingFrequency.HZ_500 -> EcgSamplingRate.Hz500
            DeviceInterfaceSamplingFrequency.HZ_1000 -> EcgSamplingRate.Hz1000
            DeviceInterfaceSamplingFrequency.HZ_2000 -> EcgSamplingRate.Hz2000
            DeviceInterfaceSamplingFrequency.HZ_4000 -> EcgSamplingRate.Hz4000
        }
    }

    /**
     * Suspends only for the firmware delay and for reading a selected frequency. The supervisor
     * and recording work is launched rather than awaited, so run returns once it is started.
     */
    suspend fun run() {
        // Any record type other than the three listed falls back to the unknown module request.
        val modules = when (recordType) {
            RecordType.ANESTHETIC_RECORD -> AcquisitionModuleRequest.all()
            RecordType.NIBP_RECORD -> AcquisitionModuleRequest.onlyNibp()
            RecordType.ECG_RECORD -> AcquisitionModuleRequest.onlyEcg()
            else -> AcquisitionModuleRequest.unknown()
        }

        // InCardio devices with firmware 33 or older: wait before starting the acquisition
        if (device.deviceInfo.deviceType == DeviceType.INCARDIO && device.deviceInfo.firmwareVersion <= 33) {
            delay(500)
        }

        // Only network and USB interfaces are told apart; any other interface takes the bluetooth
        // branch below when the experimental option is on.
        val isNetworkDevice = device.interfaceInfo is DeviceInterfaceInfo.Network
        val isUsbDevice = device.interfaceInfo is DeviceInterfaceInfo.Usb

        val experimentalOptionEnabled = handler.useAdvancedSamplingFrequency.value

        // A rate already held by the handler always wins. Otherwise, with the option on and a USB
        // device, the first USB selection is used; with the option off, every interface gets
        // Hz500.
        val desiredSamplingRate = handler.currentEcgSamplingRate
            ?: if (experimentalOptionEnabled && isNetworkDevice) {
                handler.wifiSelectedSamplingFrequency.first().toEcgSamplingRate()
            } else if (experimentalOptionEnabled && isUsbDevice) {
                handler.usbSelectedSamplingFrequency.first().toEcgSamplingRate()
            } else if (experimentalOptionEnabled) {
                handler.bluetoothSelectedSamplingFrequency.first().toEcgSamplingRate()
            } else {
                EcgSamplingRate.Hz500
            }

        handler.logger.d {
            "desiredFs: $desiredSamplingRate " +
                    " experimental: $experimentalOptionEnabled " +
                    " wifi: $isNetworkDevice"
        }
        // The acquisition scope gets a new Job whose parent is the Job that getJob returns for the
        // handler's scope, so cancelling that Job also cancels the acquisition.
        val newAcquisitionController = handler.acquisitionStarter.startAcquisition(
            device = device,
            species = handler.species.value,
            scope = CoroutineScope(Job(getJob(handler.scope))),
            modules = modules,
            requestedEcgSamplingRate = RequestedEcgSamplingRate.Dynamic(desiredSamplingRate)
        )

        handler.logger.d { "startAcquisition result: $newAcquisitionController" }

        newAcquisitionController
            .onSuccess { acquisitionController ->
                handler.connectionState.update {
                    // Published right away, before the controller's own connection-state flow is
                    // collected below.
                    DeviceConnectionState.Connected(
                        info = device.deviceInfo,
                        interfaceInfo = device.`interface`
                    )
                }

                val preferences = handler.get<AppPreferences>()
                // Read once at start; a later change to the preference is not applied to this
                // controller here.
                acquisitionController.utilityFrequency = preferences.selectedPowerGridFrequency.value

                // If connection with device is lost, try to reconnect.
                // make sure we only have one connection supervisor running
                handler.connectionSupervisorJob?.cancel()
                // Launched in handler.scope, not in the acquisition scope. It stays active while
                // its two collectors run, because their SupervisorJob is a child of this
                // coroutine's job.
                handler.connectionSupervisorJob = handler.scope.launch {
                    // With a SupervisorJob and an exception handler, a crash in one collector is
                    // logged as a warning and cancels neither the other collector nor this launch.
                    with(CoroutineScope(SupervisorJob(coroutineContext.job) + CoroutineExceptionHandler { _, e ->
                        handler.logger.w(e) { "connectionSupervisorJob exception ${e.message.orEmpty()}" }
                    })) {
                        val recordManager = handler.get<RecordManager>()
                        // Shared by both collectors. It is set only by a Disconnected state and
                        // cleared only by a scan hit on the original serial number; while it is
                        // true, the controller's connection states are ignored.
                        var inDowntime = false
                        // Scans for active devices with a 5-second lifetime and without USB.
                        TryToReconnectDeviceFlow(
                            flow = handler.deviceLocator.scanActiveDevices(
                                lifetime = 5_000.milliseconds,
                                searchUsb = false
                            )
                        ).rateLimit(1.seconds)
                            .onEach {
                                // All scan results are dropped while the handler cannot record,
                                // for example after a failed start has set canRecord to false.
                                if (!handler.canRecord.value) {
                                    return@onEach
                                }

                                handler.logger.d { "device reconnected: ${it.deviceInfo.serialNumber} $inDowntime" }

                                // A different serial number, or the original device seen outside
                                // downtime, is only reported as connectable. The original serial
                                // seen after a disconnect, with inDowntime true, falls through to
                                // the reconnect steps below.
                                if (it.deviceInfo.serialNumber != device.deviceInfo.serialNumber || !inDowntime) {
                                    acquisitionController.notifyDeviceCanConnect(it.deviceInfo.serialNumber)
                                    return@onEach
                                }

                                handler.logger.d { "notifying recording state in connectionSupervisorJob" }
                                // On reconnect, recording is marked active again, downtime is
                                // cleared, the code waits 1 second, shows Connecting, and then
                                // tells the controller the device can connect.
                                recordManager.notifyRecordingCurrentlyActive()

                                // Cleared before the delay, so connection states emitted during
                                // that second are acted on again rather than ignored.
                                inDowntime = false
                                delay(1_000.milliseconds)
                                handler.connectionState.update {
                                    DeviceConnectionState.Connecting
                                }

                                acquisitionController.notifyDeviceCanConnect(it.deviceInfo.serialNumber)
                            }
                            .launchIn(this)

                        // Maps the controller's connection states onto the handler's connection
                        // state and the record manager's recording status.
                        acquisitionController
                            .onConnectionStateChange()
                            .onEach { connectionState ->

                                handler.logger.d { "connectionState: $connectionState" }

                                // During downtime even Connected is dropped, so the shown state
                                // stays Disconnected until the scan collector moves it to
                                // Connecting.
                                if (!inDowntime) {
                                    when (connectionState) {
                                        is ConnectionState.Connecting -> {
                                            // this is not considered to be an indicator of being disconnected
                                        }

                                        is ConnectionState.Connected -> {
                                            handler.logger.d { "connected: ${device.deviceInfo} ${device.`interface`}" }
                                            handler.connectionState.update {
                                                DeviceConnectionState.Connected(
                                                    info = device.deviceInfo,
                                                    interfaceInfo = device.`interface`
                                                )
                                            }
                                        }

                                        is ConnectionState.Disconnected -> {
                                            // Set first, so every later state is ignored until the
                                            // scan collector sees this device again.
                                            inDowntime = true

                                            handler.logger.d { "notifying recording state not active" }
                                            recordManager.notifyRecordingCurrentlyNotActive()

                                            handler.connectionState.update {
                                                DeviceConnectionState.Disconnected
                                            }

                                            // Only the original device's serial number is reported
                                            // as unable to connect.
                                            acquisitionController.notifyDeviceCannotConnect(device.deviceInfo.serialNumber)
                                        }

                                    }
                                }
                            }
                            .launchIn(this)
                    }
                }
                handler.logger.d { "updating acquisitionController with $acquisitionController" }
                // Replaces whatever controller the handler held, after the supervisor has been
                // launched.
                handler.acquisitionController.update { acquisitionController }
                // Sends StartRecording and then stays suspended until cancelled. The finally block
                // sends StopRecording and calls close under NonCancellable, so both still run
                // after cancellation, where a plain suspending call would throw at once.
                acquisitionController.launchWhileConnected {
                    open(AcquisitionCommand.StartRecording())
                    try {
                        kotlinx.coroutines.awaitCancellation()
                    } finally {
                        withContext(NonCancellable) {
                            open(AcquisitionCommand.StopRecording)
                            close()
                        }
                    }
                }

                // Log the device info
                acquisitionController.launchWhileConnected {
                    val deviceInfo = device.deviceInfo

                    // Each query is logged only when it succeeds with a non-null value.
                    // HeartLenseDeviceInfo devices skip the firmware entry, but their config is
                    // still logged.
                    firmwareVersion()
                        .onSuccess {
                            it?.let { version ->
                                if (deviceInfo !is HeartLenseDeviceInfo) {
                                    logToFileAsync(
                                        "Connected device:\n" +
                                                "  device type: ${deviceInfo.deviceType}\n" +
                                                "  serial: ${deviceInfo.serialNumber}\n" +
                                                "  firmware version: $version\n" +
                                                "  interface info: ${device.`interface`}"
                                    )
                                }
                            }
                        }

                    deviceConfig()
                        .onSuccess { config ->
                            config?.let { c ->
                                logToFileAsync(
                                    "  offset 1: ${c.offset1}\n" +
                                            "  gain 1: ${c.gain1}\n" +
                                            "  offset 2: ${c.offset2}\n" +
                                            "  gain 2: ${c.gain2}\n" +
                                            "  offset cmv: ${c.offsetCMV}\n" +
                                            "  gain cmv: ${c.gainCMV}\n"
                                )
                            }
                        }
                }
            }
            .onFailure { e ->
                handler.logger.w(e) { "Failed to start acquisition: ${e.message}" }
                // Set before the cleanup is launched, so the scan collector of any supervisor
                // still running ignores results from this point on.
                handler.canRecord.update { false }
                handler.scope.launch {
                    handler.recordManager().notifyRecordingCurrentlyNotActive()
                    // Takes the stored controller out atomically, leaving null, and shuts down the
                    // previous one if there was one.
                    handler.acquisitionController.getAndUpdate { null }?.shutdown()
                    handler.deviceManagement.clearUsedUsb()
                    handler.connectionState.update { DeviceConnectionState.Disconnected }
                }
            }
    }
}

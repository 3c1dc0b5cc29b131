/*
 * Binds to one device found by its MAC address and exposes its details as state flows for a
 * configuration screen. bindToDevice fills those flows in a single coroutine, starts a Wi-Fi
 * status routine for devices with the Wi-Fi module, checks for newer firmware on devices with the
 * OTA module, then collects the device's connection status. updateFriendlyName and disconnectWifi
 * act on the stored device and report failures through the errors flow. onDispose cancels the
 * shared scope and clears the device.
 */
package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.acquisition.shared.services.impl.DeviceFamily
import vet.inpulse.app.acquisition.shared.services.impl.getDeviceFamily
import vet.inpulse.app.deviceConfig.getDeviceConfigLogModule
import vet.inpulse.app.deviceConfig.data.DeviceConfigError
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.shared.log.LoggerInterface

@Suppress("TooManyFunctions")
class DeviceConfigViewModel : ScreenModel, KoinComponent {
    private val devicesHolder by inject<DevicesHolder>()
    private val firmwareGetter: FirmwareGetter by inject()

    /**
     * SupervisorJob keeps one failing child, such as the Wi-Fi routine, from cancelling the
     * binding coroutine or the others. The scope lives until onDispose cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob())

    internal val logger: LoggerInterface = getDeviceConfigLogModule().getLogger(this::class)

    private var device: Device? = null

    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy. A
     * second error emitted before that slot drains is dropped, and errors emitted with no
     * subscriber are lost because there is no replay.
     */
    private val _errors = MutableSharedFlow<DeviceConfigError>(extraBufferCapacity = 1)
    val errors = _errors.asSharedFlow()

    val isShowingFriendlyNamePopup = MutableStateFlow(false)

    private val _deviceMac = MutableStateFlow("")
    val deviceMac = _deviceMac.asStateFlow()

    private val _deviceIOOperator = MutableStateFlow<IOOperator.Interface?>(null)
    val deviceIOOperator = _deviceIOOperator.asStateFlow()

    private val _deviceName = MutableStateFlow("")
    val deviceName = _deviceName.asStateFlow()

    private val _friendlyName = MutableStateFlow<String?>(null)
    val friendlyName = _friendlyName.asStateFlow()

    private val _canChangeFriendlyName = MutableStateFlow(false)
    val canChangeFriendlyName = _canChangeFriendlyName.asStateFlow()

    private val _serialNumber = MutableStateFlow<String?>(null)
    val serialNumber = _serialNumber.asStateFlow()

    /**
     * Shows "?" until bindToDevice reads the device's firmware version.
     */
    private val _firmwareVersion = MutableStateFlow("?")
    val firmwareVersion = _firmwareVersion.asStateFlow()

    private val _hasFirmwareUpdateAvailable = MutableStateFlow(false)
    val hasFirmwareUpdateAvailable = _hasFirmwareUpdateAvailable.asStateFlow()

    private val _wifiAvailable = MutableStateFlow(false)
    val wifiAvailable = _wifiAvailable.asStateFlow()

    /**
     * Unlike the other backing flows this one is internal, so code elsewhere in the module can
     * write it.
     */
    internal val _wifiText = MutableStateFlow<String?>(null)
    val wifiText = _wifiText.asStateFlow()

    val isShowingConfirmDisconnectWifiPopup = MutableStateFlow(false)
    val isShowingDeviceConnectedViaWifiWarningPopup = MutableStateFlow(false)

    val showNibpCalibrationConfig = MutableStateFlow(false)

    fun bindToDevice(deviceMac: String) {
        // An unknown MAC returns silently and leaves every flow at its initial value.
        val device = devicesHolder.getDeviceOrNull(deviceMac) ?: return
        this.device = device
        scope.launch {
            _deviceMac.update { device.deviceInfo.macAddress }
            _serialNumber.update { device.deviceInfo.serialNumber }
            _deviceIOOperator.update { device.`interface` }
            _deviceName.update { device.deviceInfo.deviceType.name }
            _friendlyName.update { device.deviceInfo.friendlyName }
            // True only for devices in the BPSCAN or MONITOR families. Every other family leaves
            // the NIBP calibration option hidden.
            showNibpCalibrationConfig.update {
                getDeviceFamily(device.deviceInfo.deviceType) == DeviceFamily.BPSCAN ||
                        getDeviceFamily(device.deviceInfo.deviceType) == DeviceFamily.MONITOR
            }
            _canChangeFriendlyName.update { device is CustomizationModule }
            if (device is WifiModule) {
                _wifiAvailable.update { true }
                // The child coroutine lets the Wi-Fi routine run alongside the firmware check and
                // the status collection below, so it does not delay them.
                launch {
                    wifiStatusRoutine(
                        wifiModule = device as WifiModule,
                        viewModel = this@DeviceConfigViewModel,
                    )
                }
            } else {
                _wifiAvailable.update { false }
                _wifiText.update { null }
            }
            device.deviceInfo.firmwareVersion.also { currentVersion ->
                _firmwareVersion.update { currentVersion.toString() }
                // The update flag becomes true only when the fetched version compares greater than
                // the current one. If the fetch throws, the flag stays false and the failure is
                // only logged.
                if (device is OtaModule) {
                    runCatching {
                        firmwareGetter.getLatestFirmwareInfo(device.deviceInfo.deviceType.deviceTypeByte).version
                    }.onSuccess { lastVersion ->
                        _hasFirmwareUpdateAvailable.update { lastVersion > currentVersion }
                    }.onFailure { ex ->
                        logger.e(
                            ex,
                        ) { "Failed to check if there is an update available for firmware of device ${device.deviceInfo}" }
                    }
                }
            }
            // collect suspends until the status flow completes or the scope is cancelled. Each
            // emission is passed to a collector built for this view model.
            device.connectionStatus.collect(connectionStatusCollector(this@DeviceConfigViewModel))
        }
    }

    fun updateFriendlyName(name: String) {
        scope.launch {
            // A device without the customization module, or no bound device, ends here with no
            // error emitted.
            val result = (device as? CustomizationModule)?.setFriendlyName(name) ?: return@launch
            // A false result means the device refused the name. Only a true result updates the
            // name shown on screen.
            result.onSuccess { success ->
                if (success) {
                    _friendlyName.update { name }
                } else {
                    _errors.tryEmit(DeviceConfigError.FailedToConfigFriendlyName)
                    logger.w {
                        "failed to update friendly name: device returned nack"
                    }
                }
            }
            result.onFailure { ex ->
                _errors.tryEmit(DeviceConfigError.FailedToConfigFriendlyName)
                logger.w(ex) { "failed to update friendly name" }
            }
        }
    }

    fun deviceIsConnectedViaWifi(): Boolean {
        // Before bindToDevice sets the interface the value is null, so this returns false.
        return deviceIOOperator.value == IOOperator.Interface.SOCKET_TCP
    }

    fun disconnectWifi() {
        val device = device ?: return
        // A device without the Wi-Fi module makes this a silent no-op.
        if (device !is WifiModule) return
        scope.launch {
            disconnectWifiRoutine(
                wifiModule = device as WifiModule,
                viewModel = this@DeviceConfigViewModel,
            )
        }
    }

    override fun onDispose() {
        // Cancelling the scope stops the status collection and any running Wi-Fi routines.
        // Clearing the device makes disconnectWifi and updateFriendlyName do nothing.
        scope.cancel()
        device = null
    }
}

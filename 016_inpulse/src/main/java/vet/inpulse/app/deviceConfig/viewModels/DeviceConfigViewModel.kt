/*
 * Screen model that presents one device's identity, connection, Wi-Fi and firmware state to a
 * configuration screen as read-only flows. bindToDevice looks the device up by MAC in the shared
 * holder and fills each flow once. It then probes Wi-Fi and the latest firmware, depending on
 * which module interfaces the device implements, and keeps following the device's connection
 * status. updateFriendlyName and disconnectWifi act on the bound device and do nothing before
 * binding or after disposal. The popup flags are plain mutable flows that the screen sets and
 * clears itself.
 */
package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.acquisition.shared.services.impl.DeviceFamily
import vet.inpulse.app.deviceConfig.data.DeviceConfigError
import vet.inpulse.app.deviceConfig.deviceConfigLogModule
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.shared.log.LoggerInterface

class DeviceConfigViewModel : ScreenModel, KoinComponent {
    /**
     * Both dependencies come from Koin through inject(), so each is resolved on first use rather
     * than at construction.
     */
    private val devicesHolder: DevicesHolder by inject()
    private val firmwareGetter: FirmwareGetter by inject()
    internal val logger: LoggerInterface = deviceConfigLogModule.getLogger(this::class)

    /**
     * Set only when bindToDevice finds the device and cleared in onDispose; while null,
     * updateFriendlyName and disconnectWifi return early.
     */
    private var device: Device? = null

    /**
     * With replay 0, a collector that subscribes late never sees earlier errors, and with no
     * collectors an emission is dropped. The one extra buffer slot lets a single tryEmit succeed
     * while a collector is still busy. The flow is internal so that other code in the module can
     * emit into it.
     */
    internal val _errors = MutableSharedFlow<DeviceConfigError>(
        replay = 0,
        extraBufferCapacity = 1,
    )
    private val errors = _errors.asSharedFlow()
    fun getErrors() = errors

    val isShowingFriendlyNamePopup = MutableStateFlow(false)

    private val _deviceMac = MutableStateFlow("")
    private val deviceMac: StateFlow<String> = _deviceMac.asStateFlow()
    fun getDeviceMac() = deviceMac

    private val _deviceIOOperator = MutableStateFlow<IOOperator.Interface?>(null)
    private val deviceIOOperator = _deviceIOOperator.asStateFlow()
    fun getDeviceIOOperator() = deviceIOOperator

    private val _deviceName = MutableStateFlow("")
    private val deviceName: StateFlow<String> = _deviceName.asStateFlow()
    fun getDeviceName() = deviceName

    internal val _friendlyName = MutableStateFlow<String?>(null)
    private val friendlyName: StateFlow<String?> = _friendlyName.asStateFlow()
    fun getFriendlyName() = friendlyName

    private val _isDeviceConfigurable = MutableStateFlow(false)
    private val isDeviceConfigurable: StateFlow<Boolean> = _isDeviceConfigurable.asStateFlow()

    fun isDeviceConfigurable() = isDeviceConfigurable
    private val _serialNumber = MutableStateFlow<String?>(null)
    private val serialNumber: StateFlow<String?> = _serialNumber.asStateFlow()
    fun getSerialNumber() = serialNumber
    /**
     * Shows "?" until a device is bound.
     */
    private val _firmwareVersion = MutableStateFlow<String>("?")
    private val firmwareVersion: StateFlow<String> = _firmwareVersion.asStateFlow()
    fun getFirmwareVersion() = firmwareVersion
    private val _hasFirmwareUpdateAvailable = MutableStateFlow<Boolean>(false)
    private val hasFirmwareUpdateAvailable: StateFlow<Boolean> = _hasFirmwareUpdateAvailable.asStateFlow()
    fun getHasFirmwareUpdateAvailable() = hasFirmwareUpdateAvailable
    private val _wifiAvailable = MutableStateFlow<Boolean>(false)
    private val wifiAvailable: StateFlow<Boolean> = _wifiAvailable.asStateFlow()
    fun getWifiAvailable() = wifiAvailable

    internal val _wifiText = MutableStateFlow<String?>(null)
    private val wifiText = _wifiText.asStateFlow()
    fun getWifiText() = wifiText

    val isShowingConfirmDisconnectWifiPopup = MutableStateFlow(false)
    val isShowingDeviceConnectedViaWifiWarningPopup = MutableStateFlow(false)
    
    val showNibpCalibrationConfig = MutableStateFlow(false)

    fun bindToDevice(
        deviceMac: String,
    ) {
        // An unknown MAC returns before anything is assigned, so every flow keeps its default.
        val device = devicesHolder.getDeviceOrNull(deviceMac) ?: return
            this.device = device

        // The values are published inside a coroutine, so collectors see them after this call
        // returns, not during it.
        screenModelScope.launch {
            _deviceMac.update {
                device.deviceInfo.macAddress
            }

            _serialNumber.update {
                device.deviceInfo.serialNumber
            }

            _deviceIOOperator.update {
                device.`interface`
            }

            _deviceName.update {
                device.deviceInfo.deviceType.name
            }

            _friendlyName.update {
                device.deviceInfo.friendlyName
            }

            // True only for the BPSCAN or MONITOR family; a device type with no family maps to
            // null and gives false.
            showNibpCalibrationConfig.update {
                DeviceFamily.fromDeviceTypeOrNull(device.deviceInfo.deviceType) == DeviceFamily.BPSCAN
                        || DeviceFamily.fromDeviceTypeOrNull(device.deviceInfo.deviceType) == DeviceFamily.MONITOR
            }

            _isDeviceConfigurable.update {
                // Uses the same CustomizationModule check that updateFriendlyName relies on, so
                // the screen offers renaming only when it can succeed.
                device is CustomizationModule
            }

            if (device is WifiModule) {
                _wifiAvailable.update {
                    true
                }

                // This is a child coroutine, so the Wi-Fi check runs alongside the firmware lookup
                // and connection tracking instead of delaying them.
                launch {
                    checkCurrentWifi(device)
                }
            } else {
                _wifiAvailable.update {
                    false
                }

                // Clears any Wi-Fi text left from an earlier binding.
                _wifiText.update {
                    null
                }
            }

            val currentFirmwareVersion = device.deviceInfo.firmwareVersion

            _firmwareVersion.update {
                currentFirmwareVersion.toString()
            }

            // Only OtaModule devices are checked. If the lookup fails, the error is logged and the
            // update flag keeps its previous value, false on first binding.
            if (device is OtaModule) {
                runCatching {
                    firmwareGetter.getLatestFirmwareInfo(device.deviceInfo.deviceType.deviceTypeByte).version
                }.onSuccess { lastVersion ->
                    _hasFirmwareUpdateAvailable.update {
                        // Example: the latest version is 1.3 and the device runs 1.2, so the flag
                        // becomes true; for equal versions it stays false.
                        lastVersion > currentFirmwareVersion
                    }
                }.exceptionOrNull()?.let { e ->
                    logger.e(e) { "Failed to check if there is an update available for firmware of device ${device.deviceInfo}" }
                }
            }

            // collect below suspends for the rest of the coroutine, so every step that must run
            // has to come before it.
            val connectionStatus = device.connectionStatus

            // Collecting a StateFlow never completes
            connectionStatus
                .collect(deviceConnectionCollector(device))
        }
    }

    fun updateFriendlyName(
        name: String,
    ) {
        val customizableDevice = device as? CustomizationModule ?: return
        screenModelScope.launch {
            performFriendlyNameUpdate(customizableDevice, name)
        }
    }
    
    /**
     * True only while the operator is SOCKET_TCP. After a disconnection the operator is null, so
     * this returns false.
     */
    fun deviceIsConnectedViaWifi(): Boolean {
        return _deviceIOOperator.value == IOOperator.Interface.SOCKET_TCP
    }

    /**
     * Does nothing when no device is bound or the bound device lacks WifiModule.
     */
    fun disconnectWifi() {
        val connectedDevice = device ?: return

        if (connectedDevice !is WifiModule) return

        screenModelScope.launch {
            performWifiDisconnect(connectedDevice)
        }
    }

    /**
     * Follows the bound device's connection: while it is connected, the interface it is reached
     * through is shown; once it is disconnected, none is.
     */
    private fun deviceConnectionCollector(device: Device) = FlowCollector<ChannelStatus> { status ->
        when (status) {
            // Reads device.interface again on every Connected status, so a reconnection over a
            // different interface shows the new one.
            ChannelStatus.Connected -> _deviceIOOperator.update { device.`interface` }
            ChannelStatus.Disconnected -> _deviceIOOperator.update { null }
            else -> Unit
        }
    }

    override fun onDispose() {
        // Clearing the reference turns later updateFriendlyName and disconnectWifi calls into
        // no-ops.
        device = null
        super.onDispose()
    }
}

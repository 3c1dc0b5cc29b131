/*
 * Drives device discovery for a picker screen. startLocating runs the locator service in a
 * coroutine that merges each batch of found devices into a private state flow, deduplicated by MAC
 * address, while locatorStatus reports whether a search is active. Selection, configuration checks
 * and starting acquisition all look devices up in that flow's current snapshot, so they only work
 * for devices located since the last startLocating. Starting acquisition or configuration hands
 * the device to the injected DevicesHolder and stops the search, and dispose cancels the scope
 * that all coroutines run in.
 */
package vet.inpulse.app.devicePicker.viewModels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.devicePicker.data.DevicePickerItem
import vet.inpulse.app.devicePicker.data.LocatorStatus
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.services.DeviceLocatorService
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface
import vet.inpulse.miroza.core.locator.macAndInterface
import vet.inpulse.shared.log.LoggerInterface
import androidx.lifecycle.ViewModel

class DevicePickerViewModel : KoinComponent {
    private val deviceLocator: DeviceLocatorService by inject()
    internal val firmwareGetter: FirmwareGetter by inject()
    internal val logger = appAcquisitionLogModule.getLogger(this::class)
    private val service: AcquisitionService by inject()
    private val devicesHolder: DevicesHolder by inject()
    private val devices = MutableStateFlow<List<DeviceAndTime>>(emptyList())
    internal val _selectedItem = MutableStateFlow<DeviceMacAndInterface?>(null)
    val selectedItem: StateFlow<DeviceMacAndInterface?> = _selectedItem.asStateFlow()

    /**
     * SupervisorJob keeps a failing locator job from cancelling the devices collector launched in
     * init, and the reverse; dispose cancels both.
     */
    private val scope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
    internal val _deviceItems = MutableStateFlow<List<DevicePickerItem>>(emptyList())
    val deviceItems: StateFlow<List<DevicePickerItem>> = _deviceItems.asStateFlow()

    init {
        scope.launch {
            devices.collect(DevicePickerViewModelCollector<Unit>(this@DevicePickerViewModel))
        }
    }

    private var locatorJob: Job? = null
    fun startLocating(bluetoothEnabled: Boolean, recordType: RecordType?) {
        // Only one search runs at a time, and clearing results and selection keeps devices from an
        // earlier search from being selected or started.
        locatorJob?.cancel()
        devices.update { newItems -> emptyList() }
        _selectedItem.update { null }
        val allowedDeviceTypes = if (recordType == null) DeviceType.all() else allowedDeviceTypes(recordType)

        locatorJob = scope.launch(AppDispatchers.io) {
            try {
                _locatorStatus.update { LocatorStatus(locating = true, usbOn = true, btOn = bluetoothEnabled, wifiOn = true) }
                // distinctBy keeps the first occurrence, so a known device keeps its old entry:
                // old [A], batch [A, B] gives [A, B] with the old A.
                deviceLocator.locateDevicesIndefinitely(allowedDeviceTypes).collect { newDevices ->
                    devices.update { oldDevices ->
                        (oldDevices + newDevices).distinctBy { device ->
                            device.device.deviceInfo.macAddress
                        }
                    }
                }
            } finally {
                // Runs on completion, failure or cancellation, so stopLocating, dispose and a
                // restart all reset the status to off.
                _locatorStatus.update { LocatorStatus.off() }
            }
        }
    }

    /**
     * Selections matching no currently located device by MAC and interface are silently ignored.
     */
    fun selectItem(item: DeviceMacAndInterface) {
        val macs = devices.value.map { d -> d.device.macAndInterface() }
        if (item in macs) {
            _selectedItem.update { item }
        }
    }

    fun stopLocating() {
        locatorJob?.cancel()
    }

    /**
     * False both when no located device has this MAC and when the matching device does not
     * implement CustomizationModule.
     */
    fun canConfigureDevice(deviceMac: String): Boolean {
        return getDeviceOrNull { it.deviceInfo.macAddress == deviceMac } is CustomizationModule
    }

    private fun getDeviceOrNull(predicate: (Device) -> Boolean): Device? {
        return devices.value.map { it.device }.find(predicate)
    }

    fun onStartAcquisition(recordRef: RecordRef, deviceRef: DeviceMacAndInterface) {
        // Returns without effect if the device is no longer in the located list, for example after
        // a new startLocating cleared it.
        val device = getDeviceOrNull { it.macAndInterface() == deviceRef } ?: return
        devicesHolder.holdDevice(device)
        stopLocating()

        // With no handler for recordRef nothing starts, though the device is already held and
        // locating has stopped.
        val acquisitionHandler = service.getAcquisitionHandler(recordRef)
        acquisitionHandler?.startAcquisition(device)
    }

    fun onConfigDevice(deviceRef: DeviceMacAndInterface) {
        val device = getDeviceOrNull {
            it.deviceInfo.macAddress == deviceRef.mac && it.`interface` == deviceRef.iface
        } ?: return
        devicesHolder.holdDevice(device)
        stopLocating()
    }

    private val _locatorStatus = MutableStateFlow(LocatorStatus.off())
    val locatorStatus: StateFlow<LocatorStatus> = _locatorStatus.asStateFlow()

    fun dispose() {
        logger.d { "Disposing $this" }
        scope.cancel()
    }

    /**
     * The when covers every RecordType; for example ECG_RECORD allows the 2 monitor types plus the
     * 5 ECG types, 7 in all.
     */
    private fun allowedDeviceTypes(recordType: RecordType): List<DeviceType> {
        return when (recordType) {
            RecordType.ECG_RECORD -> monitors + ecgs
            RecordType.ANESTHETIC_RECORD -> monitors
            RecordType.NIBP_RECORD -> monitors + bps
            RecordType.UNKNOWN -> DeviceType.all()
        }
    }
}

internal val ecgs: List<DeviceType> = listOf(DeviceType.AGILE, DeviceType.AGILE_V2, DeviceType.INCARDIO, DeviceType.INCARDIO_CS, DeviceType.INCARDIO_V3)

internal val monitors: List<DeviceType> = listOf(DeviceType.INMONITOR_BASIC, DeviceType.INMONITOR_20)

internal val bps: List<DeviceType> = listOf(DeviceType.BPSCAN, DeviceType.BPSCAN_V2, DeviceType.BPSCAN_S_V1)

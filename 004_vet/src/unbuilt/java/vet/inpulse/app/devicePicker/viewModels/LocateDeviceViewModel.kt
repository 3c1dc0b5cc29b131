/*
 * Runs a device scan through the injected locator and keeps recent sightings in a private state
 * flow. From that flow it builds the picker items, each enriched with firmware and battery data.
 * startLocating cancels any earlier scan, clears the sightings and the selection, then merges each
 * emitted sighting into the list while dropping stale ones. deviceItems groups sightings by MAC
 * and keeps the order already on screen. A selection is accepted only for a device currently
 * sighted, and a collector started in init clears it when that device disappears.
 * holdDeviceAndStopLocate passes a matching device to the holder, stops the scan, then runs the
 * caller's action.
 */
package vet.inpulse.app.devicePicker.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.acquisition.getAppAcquisitionLogModule
import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.app.shared.services.DeviceLocatorService
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface
import vet.inpulse.miroza.core.locator.macAndInterface
import vet.inpulse.shared.log.LoggerInterface

class LocateDeviceViewModel : ScreenModel, KoinComponent {

    private val deviceLocator: DeviceLocatorService by inject()
    private val firmwareGetter: FirmwareGetter by inject()
    private val devicesHolder: DevicesHolder by inject()
    private val logger: LoggerInterface = getAppAcquisitionLogModule().getLogger(this::class)

    /**
     * Raw sightings, one entry per device and interface pair; only startLocating writes to it.
     */
    private val devices = MutableStateFlow(listOf<DeviceAndTime>())
    /**
     * scan receives its own previous output, so MACs already shown keep their relative positions
     * and new MACs go after them, ordered by MAC string. For example, if the previous list is [B,
     * A] and the new sightings are C, A, B, the result is ordered B, A, C.
     */
    val deviceItems: StateFlow<List<LocateDeviceItem>> =
        devices
            .scan(initial = listOf<LocateDeviceItem>()) { previousList, devices ->
                val order = previousList.map { it.mac }
                // Maps each MAC to its index in the previously emitted list; MACs absent from that
                // list are new.
                val orderIndex = order.withIndex().associate { (index, mac) -> mac to index }
                val sortedDevices =
                    devices
                        .groupBy { it.device.deviceInfo.macAddress }
                        .entries
                        .sortedWith { a, b ->
                            val aIndex = orderIndex[a.key]
                            val bIndex = orderIndex[b.key]

                            // Known MACs come before new ones, known MACs compare by their old
                            // index, and two new MACs compare by their MAC string.
                            when {
                                aIndex != null && bIndex == null -> -1
                                aIndex == null && bIndex != null -> 1
                                aIndex != null && bIndex != null -> aIndex.compareTo(bIndex)
                                else -> a.key.compareTo(b.key)
                            }
                        }

                val result = sortedDevices.map { (key, value) ->
                    val device = value.first().device
                    val deviceInfo = device.deviceInfo
                    val interfaces = value.map { (d) -> d.`interface` }.toSet()
                    // The firmware lookup is called for every device on every emission. A failure
                    // is logged and leaves the latest version null instead of breaking the flow.
                    val lastFirmwareAvailable = try {
                        val deviceTypeByte = device.deviceInfo.deviceType.getDeviceTypeByte()
                        firmwareGetter.getLatestFirmwareInfo(deviceTypeByte).version
                    } catch (ex: Exception) {
                        logger.w(ex) { "Failed to get last available firmware version from $device" }
                        null
                    }
                    // Only the Normal battery variant is used; any other variant or a missing
                    // snapshot leaves battery data null.
                    val batteryInfo = device.stateSnapshot?.batteryInfo as? BatteryInfo.Normal
                    val batteryInfoModel =
                        if (device is BatteryModule && batteryInfo != null)
                            BatteryInfoModel(
                                charge = batteryInfo.charge,
                                isCharging = batteryInfo.isCharging == true,
                                timeLeft = batteryInfo.durationInMinutes,
                                temperatureK10 = batteryInfo.tempKelvinTimes10,
                            )
                        else null
                    LocateDeviceItem(
                        name = deviceInfo.friendlyName ?: deviceInfo.deviceType.friendlyName(),
                        deviceType = deviceInfo.deviceType,
                        firmwareVersion = deviceInfo.firmwareVersion,
                        serialNumber = deviceInfo.serialNumber,
                        mac = key,
                        batteryInfo = batteryInfoModel,
                        isBatteryCharging = if (device is BatteryModule) batteryInfo?.isCharging else null,
                        interfaces = interfaces,
                        lastFirmwareVersionAvailable = lastFirmwareAvailable,
                        isConfigurable = device is CustomizationModule
                    )
                }

                // With Eagerly, collection starts at construction in screenModelScope, and the
                // empty list is the value until the first emission.
                return@scan result
            }.stateIn(
                screenModelScope,
                SharingStarted.Eagerly,
                listOf()
            )

    // Holds data from device on which action will be performed
    private val _selectedItem = MutableStateFlow<DeviceMacAndInterface?>(null)
    val selectedItem: StateFlow<DeviceMacAndInterface?> = _selectedItem.asStateFlow()

    /**
     * Only the MAC is compared here, so a selection on any interface of a configurable device
     * enables configuration.
     */
    val isConfigureDeviceEnabled =
        combine(
            deviceItems,
            _selectedItem
        ) { items, selected ->
            selected != null && items.any { it.mac == selected.mac && it.isConfigurable }
        }.stateIn(screenModelScope, SharingStarted.Eagerly, false)


    private val _locating = MutableStateFlow(false)
    val locating: StateFlow<Boolean> = _locating.asStateFlow()
    /**
     * Holds the running scan so that startLocating and stopLocating can cancel it.
     */
    private var locatorJob: Job? = null

    init {
        // Drops the selection once the selected device is no longer among the located ones
        screenModelScope.launch {
            devices
                .collect { devices ->
                    if (devices.isEmpty() &&
                        _selectedItem.value != null
                    ) {
                        _selectedItem.update { null }
                    } else {
                        val newDevices =
                            devices
                                .map { it.device.macAndInterface() }
                        // The safe call yields null when nothing is selected, so the selection is
                        // cleared only when one exists and its MAC and interface pair is no longer
                        // sighted.
                        if (_selectedItem.value
                                ?.let { newDevices.contains(it) } == false
                        ) {
                            _selectedItem.update { null }
                        }
                    }
                }
        }
    }

    fun startLocating(
        deviceTypes: List<DeviceType>
    ) {
        // Cancelling before the list is cleared keeps an old scan from refilling the list after
        // the reset.
        locatorJob?.cancel()
        devices.update { emptyList() }
        _selectedItem.update { null }

        // Runs on the io dispatcher, so the locator's flow is collected off the main thread.
        locatorJob = screenModelScope.launch(AppDispatchers.io) {
            try {
                _locating.update { true }
                deviceLocator.locateDevicesIndefinitely(deviceTypes).collect {
                    devices.update { previousList ->
                        val devicesList = previousList
                            .filter {
                                // Entries older than 10 seconds are dropped. At a current time of
                                // 25000 ms, an entry stamped 15000 is removed and one stamped
                                // 15001 is kept.
                                it.deviceTime > (System.currentTimeMillis() - 10 * 1000)
                            }
                            .filter { dt ->
                                !previousList.any {
                                    it.device.equalsBy(dt.device)
                                            && it.device.lastReading.isBefore(dt.device.lastReading)
                                }
                            }
                        (devicesList +  listOf(it)).distinctBy {
                            it.device.deviceInfo.macAddress +
                                    it.device.deviceInfo.deviceType.name +
                                    it.device.`interface`
                        }
                    }
                }
            } finally {
                // The finally block resets the flag whether the scan ends by cancellation, by
                // error or by completion.
                _locating.update { false }
            }
        }
    }

    fun selectItem(item: DeviceMacAndInterface) {
        // Selection requests for a MAC and interface pair that is not currently sighted are
        // ignored.
        if (devices.value.map { it.device.macAndInterface() }.contains(item)) {
            _selectedItem.update { item }
        }
    }

    fun stopLocating() {
        // The flag is cleared at once, without waiting for the job's finally block to run after
        // cancellation.
        locatorJob?.cancel()
        _locating.update { false }
    }

    /**
     * Searches the raw sightings in list order and returns the first device that the selector
     * accepts.
     */
    private fun getDeviceOrNull(
        selector: (Device) -> Boolean
    ): Device? {
        return devices.value
            .map { it.device }
            .firstOrNull(selector)
    }

    fun holdDeviceAndStopLocate(
        deviceRef: DeviceMacAndInterface,
        /**
         * This method is being run while [LocateDeviceViewModel] is alive
         */
        performAction: (Device) -> Unit
    ) {
        val foundDevice = getDeviceOrNull {
            it.deviceInfo.macAddress == deviceRef.mac &&
                    it.`interface` == deviceRef.iface
        }
        // When no sighting matches, nothing is held, the scan keeps running and the action is not
        // called.
        foundDevice ?: return

        // The device is held before the scan stops, and the action runs only after the scan has
        // been cancelled.
        devicesHolder.holdDevice(foundDevice)
        stopLocating()
        performAction(foundDevice)
    }

}

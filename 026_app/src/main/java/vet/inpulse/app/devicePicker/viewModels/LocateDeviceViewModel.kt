/*
 * Backs a device-picker screen by turning the locator's stream of discovered devices into ordered
 * list items, adding remembered Bluetooth devices that the scan does not currently show, and
 * tracking which mac and interface pair the user has selected. A selection is accepted only for
 * pairs found in one of the two lists, and it is checked again whenever the locator emits. A
 * discovered device is connected through holdDeviceAndStopLocate and a remembered one through
 * connectToKnownDevice. Both paths stop the locator, hand the device to DevicesHolder, persist it
 * if it came over Bluetooth, and then run the caller's action. The stopingLocating flag stays
 * raised while those stop steps run.
 */
package vet.inpulse.app.devicePicker.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorState
import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.KnownDeviceInfo
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.hasBluetooth
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

/**
 * Notifications are delegated to the given producer, so emitNotification calls reach it. The
 * services below are resolved lazily from Koin.
 */
class LocateDeviceViewModel(
    notificationProducer: NotificationProducer<LocateDeviceNotifications> = DefaultNotificationProducer(),
) : ScreenModel,
    NotificationProducer<LocateDeviceNotifications> by notificationProducer,
    KoinComponent {

    private val deviceLocator: DeviceLocatorService by inject()
    private val firmwareGetter: FirmwareGetter by inject()
    private val devicesHolder: DevicesHolder by inject()
    private val appPreferences: AppPreferences by inject()
    private val logger = appAcquisitionLogModule.getLogger(this::class)

    /**
     * True only while the locator reports the Active state. It starts eagerly, so the value is
     * already current before the UI collects it.
     */
    val locating = deviceLocator.locatingState
        .map { it is DeviceLocatorState.Active }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * Eager sharing keeps the scan running for the model's whole life. The ordering memory in
     * toDeviceItems therefore persists, and reads of value in other methods see the latest list.
     */
    val deviceItems = deviceLocator.devices.toDeviceItems()
        .stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    // Devices salvos anteriormente (persistidos em AppPreferences.knownDevices) que ainda
    // não foram vistos neste ciclo de discovery, limitados aos que têm Bluetooth.
    val knownDeviceItems = combine(
        appPreferences.getKnownDevices(),
        deviceItems,
    ) { known, discovered ->
        val discoveredMacs = discovered.map { it.mac }.toSet()
        // Example: with A and B remembered and the scan showing A, only B appears here, so no mac
        // is listed in both lists.
        known
            .filter { it.macAddress !in discoveredMacs }
            .filter { it.deviceType.hasBluetooth() }
            .map { it.toLocateDeviceItem() }
    }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds the pair the user picked, and null means nothing is selected. It changes only through
     * selectItem, startLocating, forgetDevice and the availability check in init.
     */
    private val _selectedItem = MutableStateFlow<DeviceMacAndInterface?>(null)
    val selectedItem = _selectedItem.asStateFlow()

    /**
     * True while a stop started by stopLocating or connectToKnownDevice is running, so the UI can
     * reflect that a stop is in progress.
     */
    private val _stopingLocating = MutableStateFlow(false)
    val stopingLocating = _stopingLocating.asStateFlow()

    init {
        screenModelScope.launch {
            deviceLocator.devices.collect { devices ->
                // Limpa a seleção quando o item selecionado deixa de estar disponível
                val selected = _selectedItem.value ?: return@collect
                // A pair counts as available if the scan reports that exact mac and interface, or
                // if a remembered item has that mac and lists that interface.
                val stillAvailable = devices.any { it.device.macAndInterface() == selected } ||
                    knownDeviceItems.value.any { it.mac == selected.mac && selected.iface in it.availableInterfaces }
                if (!stillAvailable) _selectedItem.update { null }
            }
        }
    }

    /**
     * The selection is cleared before the scan restarts, so a pick from an earlier run does not
     * carry over.
     */
    fun startLocating() {
        _selectedItem.update { null }
        deviceLocator.locateDevicesIndefinitely()
    }

    fun selectItem(item: DeviceMacAndInterface) {
        val inDiscovered = deviceLocator.devices.value.map { it.device.macAndInterface() }.contains(item)
        val inKnown = knownDeviceItems.value.any { it.mac == item.mac && item.iface in it.availableInterfaces }
        // A pair that is in neither list is ignored without any notification, and the previous
        // selection stays in place.
        if (inDiscovered || inKnown) _selectedItem.update { item }
    }

    /**
     * Only the remembered-but-not-discovered list is checked, so a remembered device that the scan
     * currently shows returns false.
     */
    fun isKnownDevice(mac: String): Boolean =
        knownDeviceItems.value.any { it.mac == mac }

    /**
     * Remove um device salvo anteriormente da lista de "previously connected". Também
     * limpa a seleção atual se ela apontar pra esse mac.
     */
    fun forgetDevice(mac: String) {
        // The selection is dropped before the preference write, so it is cleared even if the
        // removal then fails.
        if (_selectedItem.value?.mac == mac) _selectedItem.update { null }
        runCatching { appPreferences.forgetDevice(mac) }
            .onFailure { logger.w(it) { "Falha ao esquecer device $mac" } }
    }

    /**
     * Runs asynchronously. onComplete is called only after the locator's stop call returns and the
     * flag is lowered. A null iface is passed through unchanged, as onDispose does.
     */
    fun stopLocating(iface: IOOperator.Interface?, onComplete: () -> Unit = {}) {
        screenModelScope.launch {
            _stopingLocating.update { true }

            logger.d { "Stopping locator" }
            deviceLocator.stopLocating(iface)
            logger.d { "Locator stopped" }

            _stopingLocating.update { false }

            onComplete()
        }
    }

    /**
     * Searches only the latest scan emission, never the remembered devices.
     */
    private fun getDeviceOrNull(predicate: (Device) -> Boolean): Device? =
        deviceLocator.devices.value.map { it.device }.firstOrNull(predicate)

    fun holdDeviceAndStopLocate(
        deviceRef: DeviceMacAndInterface,
        deviceIsValid: (DeviceType) -> Boolean,
        performAction: (Device) -> Unit,
    ) {
        // Both mac and interface must match, so a device seen over two interfaces resolves to the
        // one the user picked. If nothing matches, the call does nothing and emits no
        // notification.
        val foundDevice = getDeviceOrNull { device ->
            device.deviceInfo.macAddress == deviceRef.mac && device.`interface` == deviceRef.iface
        } ?: return

        if (!deviceIsValid(foundDevice.deviceInfo.deviceType)) {
            emitNotification(LocateDeviceNotifications.DeviceIsInvalid)
            return
        }

        // Only the chosen interface is stopped. After the stop completes, the device is held, then
        // persisted, then passed to performAction, in that order.
        stopLocating(deviceRef.iface) {
            devicesHolder.holdDevice(foundDevice)
            rememberDeviceSafe(foundDevice, deviceRef.iface)
            performAction(foundDevice)
        }
    }

    /**
     * Reconecta diretamente a um device salvo, limitado por [DIRECT_CONNECT_TIMEOUT].
     */
    fun connectToKnownDevice(
        mac: String,
        deviceIsValid: (DeviceType) -> Boolean,
        performAction: (Device) -> Unit,
    ) {
        screenModelScope.launch {
            _stopingLocating.update { true }
            runCatching {
                // The locator is stopped on all interfaces before the direct lookup, and the
                // stored device type, if there is one, is passed to locateDevice.
                deviceLocator.stopLocating(null)
                val knownType = appPreferences.getKnownDevices().value.firstOrNull { it.macAddress == mac }?.deviceType
                // If no device arrives within DIRECT_CONNECT_TIMEOUT, withTimeout throws.
                // runCatching catches that exception and routes it to the failure branch.
                val device = withTimeout(DIRECT_CONNECT_TIMEOUT) { deviceLocator.locateDevice(mac, knownType) }
                if (!deviceIsValid(device.deviceInfo.deviceType)) {
                    emitNotification(LocateDeviceNotifications.DeviceIsInvalid)
                    // An invalid type ends the block as a success, so only DeviceIsInvalid is
                    // emitted and ConnectionFailed is not.
                    return@runCatching
                }
                devicesHolder.holdDevice(device)
                rememberDeviceSafe(device, device.`interface`)
                performAction(device)
            }.onFailure { t ->
                logger.w(t) { "Falha ao conectar diretamente a $mac" }
                // Garante que o locator fique parado após a falha
                deviceLocator.stopLocating(null)
                emitNotification(LocateDeviceNotifications.ConnectionFailed)
            }
            // This line is reached after both success and failure, so the flag is lowered either
            // way.
            _stopingLocating.update { false }
        }
    }

    /**
     * Persiste o device como conhecido. Falhas são apenas logadas como warning.
     */
    private fun rememberDeviceSafe(device: Device, iface: IOOperator.Interface) {
        // Só conexões Bluetooth são persistidas.
        if (!iface.isBluetooth()) return
        // The interface comes from the caller. It is the picked pair's interface for discovered
        // devices and the device's own interface for direct connections.
        runCatching { appPreferences.rememberDevice(KnownDeviceInfo.from(device.deviceInfo, iface)) }
            .onFailure { logger.w(it) { "Falha ao persistir device conhecido ${device.deviceInfo.macAddress}" } }
    }

    /** Converte um [KnownDeviceInfo] salvo em item da lista "previously connected". */
    private fun vet.inpulse.app.shared.preferences.subTypes.KnownDeviceInfo.toLocateDeviceItem(): LocateDeviceItem =
        LocateDeviceItem(
            friendlyName = friendlyName,
            deviceType = deviceType,
            firmwareVersion = lastFirmwareVersion,
            serialNumber = serialNumber,
            mac = macAddress,
            battery = null,
            isCharging = null,
            // Fallback BLE quando lastInterface não for Bluetooth.
            availableInterfaces = setOf(lastInterface.takeIf { it.isBluetooth() } ?: IOOperator.Interface.BLUETOOTH_NATIVE),
            lastFirmwareAvailable = null,
            isConfigEnabled = false,
        )

    /**
     * Uses scan so each emission can see the previous list. Macs already shown keep their relative
     * order, and newly seen macs go after them, sorted by mac string. Example: a previous order of
     * [B, A] with devices C, A and B gives [B, A, C]. With no previous items, C and A give [A, C].
     * Macs no longer reported are dropped.
     */
    private fun Flow<List<DeviceAndTime>>.toDeviceItems() =
        scan(emptyList<LocateDeviceItem>()) { previousItems, devices ->

            // keep the order of previousItems
            val order = previousItems.map { it.mac }
            val orderIndex = order.withIndex().associate { (i, s) -> s to i}
            val groupedDevices = devices
                .groupBy { device -> device.device.deviceInfo.macAddress }
                .entries.sortedWith { (mac1, _), (mac2, _) ->
                    val pos1 = orderIndex[mac1]
                    val pos2 = orderIndex[mac2]

                    // devices that were not on previousItems go to the bottom
                    if (pos1 != null && pos2 == null) {
                        return@sortedWith -1
                    } else if (pos1 == null && pos2 != null) {
                        return@sortedWith 1
                    } else if (pos1 != null && pos2 != null) {
                        return@sortedWith pos1.compareTo(pos2)
                    }

                    mac1.compareTo(mac2)
                }

            val locateItems = buildList {
                groupedDevices.forEach { (mac, devicesForMac) ->
                    val device = devicesForMac.first().device
                    val deviceInfo = device.deviceInfo

                    // One mac can arrive under several interfaces. The first entry supplies the
                    // displayed info, and every entry adds its interface to this set.
                    val availableInterfaces = devicesForMac.map { it.device.`interface` }.toSet()
                    // Looked up once per mac on every emission. Any exception leaves the field
                    // null instead of breaking the list.
                    val lastFirmwareAvailable = try {
                        firmwareGetter.getLatestFirmwareInfo(deviceInfo.deviceType.deviceTypeByte).version
                    } catch (e: Exception) {
                        logger.w(e) { "Failed to get last available firmware version from $device" }
                        null
                    }

                    // Battery fields are filled only for BatteryModule devices whose snapshot
                    // holds a Normal reading, and every other case leaves battery null. In the
                    // model, a null isCharging counts as false.
                    val batteryInfo = (device.stateSnapshot?.batteryInfo as? BatteryInfo.Normal)
                    val batteryModel = if (device is BatteryModule && batteryInfo != null) {
                        BatteryInfoModel(
                            charge = batteryInfo.charge,
                            isCharging = batteryInfo.isCharging == true,
                            durationInMinutes = batteryInfo.durationInMinutes,
                            tempKelvinTimes10 = batteryInfo.tempKelvinTimes10,
                        )
                    } else null

                    val locateItem = LocateDeviceItem(
                            friendlyName = deviceInfo.friendlyName,
                            deviceType = deviceInfo.deviceType,
                            serialNumber = deviceInfo.serialNumber,
                            firmwareVersion = deviceInfo.firmwareVersion,
                            mac = mac,
                            battery = batteryModel,
                            isCharging = if (device is BatteryModule)
                                batteryInfo?.isCharging
                            else null,
                            availableInterfaces = availableInterfaces,
                            lastFirmwareAvailable = lastFirmwareAvailable,
                            isConfigEnabled = device is CustomizationModule,
                        )

                    add(locateItem)
                }
            }

            locateItems
        }

    override fun onDispose() {
        super.onDispose()
        // Asks the locator to stop on all interfaces when the screen model is disposed.
        stopLocating(null)
    }

    private companion object {
        // Timeout da conexão direta em connectToKnownDevice.
        val DIRECT_CONNECT_TIMEOUT = 15.seconds
    }
}

/**
 * Builds the pair used to compare discovered devices with the current selection.
 */
private fun Device.macAndInterface() = DeviceMacAndInterface(deviceInfo.macAddress, `interface`)

/*
 * Merges device discovery over several transports into one continuously updated list of found
 * devices. locateDevicesIndefinitely builds one flow per transport group (fake entry, USB-serial
 * alternating with the Bluetooth dongle, USB-HID, native Bluetooth, TCP socket) and combines their
 * latest lists. Each group is retried after every failure, and its latest failure is kept in
 * errors until it finds a device again. Devices found over USB-HID or TCP go into a shared buffer,
 * are converted, and rejoin through the native Bluetooth stream. The desktop USB-serial scanner's
 * excluded ports and the dongle's found-device set carry state between scan passes.
 */
package vet.inpulse.app.shared.services.impl

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.services.DeviceLocatorService
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.InCardio
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.StaticEspressifBtMacPatternProvider
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.DeviceLocatorImpl
import vet.inpulse.miroza.core.locator.InterfaceScanner
import vet.inpulse.miroza.core.locator.aggregate
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.locator.usb.UsbSerialScanner
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

class DeviceLocatorServiceImpl(
    internal val scanners: List<InterfaceScanner>,
    btMacPatternProvider: EspressifBtMacPatternProvider = StaticEspressifBtMacPatternProvider
) : DeviceLocatorService, KoinComponent {

    /**
     * Mapped directly into the combined list, so flipping it while collecting adds or removes the
     * fake entry at once.
     */
    val withFake = MutableStateFlow(false)

    internal val logger: LoggerInterface = mirozaLogModule.getLogger("DeviceLocator")

    private val deviceLocator = DeviceLocatorImpl(scanners, btMacPatternProvider)

    /**
     * Maps each interface to its most recent failure. An entry is removed as soon as that
     * interface emits a device again.
     */
    override val errors = MutableStateFlow<Map<IOOperator.Interface, Throwable>>(emptyMap())

    /**
     * Null when no USB-serial scanner is configured; every exclusion call below then does nothing.
     */
    private val desktopUsbSerialScanner: UsbSerialScanner? =
        scanners.filterIsInstance<UsbSerialScanner>().firstOrNull()

    override fun locateDevicesIndefinitely(deviceTypes: List<DeviceType>): Flow<List<DeviceAndTime>> {
        // Runs when this method is called, not when the returned flow is collected.
        errors.update { emptyMap() }

        logger.d { "Starting to locate devices indefinitely" }

        fun Flow<List<DeviceAndTime>>.logOnEach(interfaces: String) =
            onEach { list -> logger.d { "$interfaces: ${list.map { it.device }}" } }

        val fakeFlow = withFake.map { if (it) listOf(FakeDevice.deviceAndTime) else emptyList() }
        val fakeDeviceFlow = fakeFlow.flowOn(AppDispatchers.io)

        // DROP_OLDEST with extra capacity means emit from the USB-HID and WIFI onEach never
        // suspends those scans; a slow converter loses the oldest pending devices instead.
        val devicesToBeConvertedToBluetooth = MutableSharedFlow<Device>(
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
            extraBufferCapacity = 3,
        )

        // Only consecutive repeats are skipped: MACs A, A, B, A convert A twice. Devices that fail
        // conversion are dropped.
        val convertedBluetoothDevicesFlow = devicesToBeConvertedToBluetooth
            .distinctUntilChangedBy { it.deviceInfo.macAddress }
            .mapNotNull { it.tryConvertToBluetoothDevice().getOrNull() }
            .flowOn(AppDispatchers.io)


        // combine emits nothing until every source has emitted once, so the fallback must emit an
        // empty list rather than nothing.
        val btDongleAndUsbSerialFlow: Flow<List<DeviceAndTime>> = if (scanners.hasUsbSerialInterface()) {
            locateDevicesSequentiallyUsingUsbSerialAndBluetoothDongle(deviceTypes)
                .aggregate { }
                .logOnEach(interfaces = "USB-SERIAL/BT-DONGLE")
        } else {
            flowOf(emptyList())
        }

        val usbHidFlow = deviceLocator
            .locateDevices(listOf(IOOperator.Interface.USB_HID), deviceTypes)
            .retryAndUpdateErrors(IOOperator.Interface.USB_HID)
            .onEach { devicesToBeConvertedToBluetooth.emit(it) }
            .aggregate { }
            .logOnEach(interfaces = "USB-HID")

        // Converted devices are aggregated and their errors recorded under BLUETOOTH_NATIVE
        // together with natively scanned ones.
        val bluetoothFlow = merge(
            createBluetoothDevicesFlow(IOOperator.Interface.BLUETOOTH_NATIVE, deviceTypes),
            convertedBluetoothDevicesFlow
        ).retryAndUpdateErrors(IOOperator.Interface.BLUETOOTH_NATIVE)
            .aggregate()
            .logOnEach(interfaces = "BT-NATIVE")

        val wifiFlow = deviceLocator
            .locateDevices(listOf(IOOperator.Interface.SOCKET_TCP), deviceTypes)
            .retryAndUpdateErrors(IOOperator.Interface.SOCKET_TCP)
            .onEach { devicesToBeConvertedToBluetooth.emit(it) }
            .aggregate()
            .logOnEach(interfaces = "WIFI")

        // Concatenates the latest list of each source in a fixed order; a device seen by two
        // sources appears twice.
        return combine(
            fakeDeviceFlow,
            btDongleAndUsbSerialFlow,
            usbHidFlow,
            bluetoothFlow,
            wifiFlow
        ) { fake, btDongle, usbHid, bluetooth, wifi ->
            (fake + btDongle + usbHid + bluetooth + wifi)
                .also { logger.i { "New List: ${it.map { it.device }.toString()}" } }
        }
    }



    /**
     * The predicate always returns true, so failures restart the upstream immediately with no
     * attempt limit. The error is cleared only when a device comes through, not when the retry
     * starts.
     */
    private fun Flow<Device>.retryAndUpdateErrors(iface: IOOperator.Interface): Flow<Device> =
        retryWhen { cause, _ ->
            logger.d { "-------------------------- ${iface} = ${cause.message}" }
            errors.update { it + (iface to cause) }
            true
        }.onEach { errors.update { it - iface } }

    /**
     * The whole sequence runs per collection, so each collector starts with no excluded COM ports.
     */
    private fun locateDevicesSequentiallyUsingUsbSerialAndBluetoothDongle(
        deviceTypes: List<DeviceType>,
    ): Flow<Device> = flow {
        desktopUsbSerialScanner?.clearExcludedComPorts()

        val usbSerialFlow = createUsbSerialDevicesFlow(10.seconds, deviceTypes)
            .retryAndUpdateErrors(IOOperator.Interface.USB_SERIAL)

        val bluetoothDongleFlow = createBluetoothDongleDevicesFlow(deviceTypes)
            .retryAndUpdateErrors(IOOperator.Interface.BLUETOOTH_DONGLE)

        // USB-SERIAL and BT-DONGLE scans take turns
        while (currentCoroutineContext().isActive) {
            // collect returns only when the serial scan completes, so the dongle scan waits for
            // it.
            usbSerialFlow.collect { emit(it) }
            // Throws if cancelled between the phases, so a dongle scan is not started after
            // cancellation.
            currentCoroutineContext().ensureActive()
            bluetoothDongleFlow.collect { emit(it) }
        }

    }

    /**
     * Without INCARDIO the flow completes at once and the loop moves straight to the dongle. Found
     * ports are excluded from later scans until duration has passed since their last detection.
     */
    private fun createUsbSerialDevicesFlow(duration: Duration, deviceTypes: List<DeviceType>): Flow<Device> = if (!deviceTypes.contains(DeviceType.INCARDIO)) {
        emptyFlow()
    } else {

        // Port path to the epoch milliseconds of its last detection; entries are overwritten,
        // never removed.
        val scannedSerialPorts = mutableMapOf<String, Long>()

        deviceLocator
            .locateDevices(listOf(IOOperator.Interface.USB_SERIAL), listOf(DeviceType.INCARDIO))
            .onStart {
                logger.d { "starting to locate all incardios with USB-SERIAL" }
                val now = Clock.System.now().toEpochMilliseconds()
                scannedSerialPorts.forEach { (comPort, scanTime) ->
                    if (now - scanTime > duration.inWholeMilliseconds) {
                        desktopUsbSerialScanner?.removeExcludedPort(comPort)
                    }
                }
            }
            .onEach { device ->
                val interfaceInfo = device.interfaceInfo
                // Only serial interface info carries a COM port path to exclude.
                if (interfaceInfo is DeviceInterfaceInfo.Serial) {
                    desktopUsbSerialScanner?.addExcludedPort(interfaceInfo.comPortPath)

                    scannedSerialPorts[interfaceInfo.comPortPath] =
                        Clock.System.now().toEpochMilliseconds()
                }
            }
    }


    private fun createBluetoothDongleDevicesFlow(
        deviceTypes: List<DeviceType>,
    ): Flow<Device> {
        // Shared by every collection of the returned flow.
        val devicesFound = mutableSetOf<Device>()

        // Reads the previous pass's devices, so onStart must call it before clearing the set.
        fun anyLegacyIncardioFound(): Boolean =
            devicesFound.any { it is InCardio && it.deviceInfo.firmwareVersion <= 33 }

        return createBluetoothDevicesFlow(IOOperator.Interface.BLUETOOTH_DONGLE, deviceTypes)
            .onStart {
                if (anyLegacyIncardioFound()) {
                    logger.d { "legacy InCardio found with BT-DONGLE" }
                }
                devicesFound.clear()
            }
            .onEach { devicesFound.add(it) }
            .onCompletion { if (it != null) devicesFound.clear() }

    }

    /**
     * Throws IllegalStateException when called, not when collected.
     */
    private fun createBluetoothDevicesFlow(
        iface: IOOperator.Interface,
        deviceTypes: List<DeviceType>
    ): Flow<Device> = if (!iface.isBluetooth) {
        error("This only accepts a bluetooth interface")
    } else {
        // Native Bluetooth on desktop Mac yields no devices.
        if (iface == IOOperator.Interface.BLUETOOTH_NATIVE && NativePlatform.current is KotlinPlatform.Desktop.Mac) {
            emptyFlow()
        } else {
            flow {
                // Before scanning, tries the saved address; a failed attempt is ignored, and a
                // connected device is emitted only if its type was requested.
                loadLastDeviceAddress()?.let { lastDevice ->
                    deviceLocator.tryToConnectToBluetoothDevice(lastDevice, iface)
                        .getOrNull()?.takeIf { device -> deviceTypes.contains(device.deviceInfo.deviceType) }?.also { emit(it) }
                }

                deviceLocator.locateDevices(listOf(iface), deviceTypes).collect { device -> emit(device) }
            }
        }
    }

    /**
     * Switches to the main dispatcher for the load.
     */
    private suspend fun loadLastDeviceAddress(): RemoteAddress? = withContext(AppDispatchers.main) {
        loadLastDeviceAddress2()
    }

    /**
     * Also runs on the main dispatcher.
     */
    internal suspend fun saveLastDevice(macAddress: String): Unit = withContext(AppDispatchers.main) {
        saveLastDevice2(macAddress)
    }

    /**
     * True if any scanner's transport is USB_SERIAL.
     */
    private fun List<InterfaceScanner>.hasUsbSerialInterface(): Boolean {
        return any { it.transport == IOOperator.Interface.USB_SERIAL }
    }
}

/*
 * Finds devices over USB-HID, TCP socket, native Bluetooth, USB-serial and a Bluetooth dongle,
 * plus an optional fake device, and reports them as lists of DeviceAndTime.
 * locateDevicesIndefinitely builds one flow per transport and combines their latest lists into one
 * flattened list. locateDevice merges similar flows and suspends until some list holds the
 * requested MAC address. Every device flow passes through retryAndUpdateErrors, which restarts it
 * on failure and records the cause in the shared errors map under its interface. USB-HID and TCP
 * finds are handed to a Bluetooth connect attempt, and USB-serial and dongle scans take turns in a
 * loop.
 */
package vet.inpulse.app.shared.services.impl

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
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
import vet.inpulse.miroza.core.device.types.FakeDevice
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
import vet.inpulse.shared.models.KotlinPlatform.Desktop.Mac
import vet.inpulse.shared.models.NativePlatform

/**
 * Wraps a DeviceLocatorImpl built from the given scanners; every public call builds fresh flows
 * but shares the errors map, withFake and the serial scanner's excluded ports with earlier calls.
 */
class DeviceLocatorServiceImpl(
    internal val scanners: List<InterfaceScanner>,
    btMacPatternProvider: EspressifBtMacPatternProvider = StaticEspressifBtMacPatternProvider
) : DeviceLocatorService, KoinComponent {

    /**
     * While true, the fake-device flow contributes one FakeDevice entry to every emitted list.
     */
    val withFake = MutableStateFlow(false)

    internal val logger = mirozaLogModule.getLogger("DeviceLocator")

    /**
     * Does the actual scanning and connecting on each transport; this class only arranges, retries
     * and merges its flows.
     */
    private val deviceLocator: DeviceLocatorImpl = DeviceLocatorImpl(scanners, btMacPatternProvider)

    /**
     * Holds at most one error per interface: retryAndUpdateErrors adds the latest cause on failure
     * and removes it when that interface yields a device; both locate calls reset it to empty.
     */
    override val errors: MutableStateFlow<Map<IOOperator.Interface, Throwable>> =
        MutableStateFlow(emptyMap())

    /**
     * Null when no USB-serial scanner is configured, which makes every excluded-port call below a
     * no-op through the safe call.
     */
    private val desktopUsbSerialScanner = scanners.filterIsInstance<UsbSerialScanner>().firstOrNull()

    override fun locateDevicesIndefinitely(deviceTypes: List<DeviceType>): Flow<List<DeviceAndTime>> {
        // Cleared first so errors left by a previous locate call are not reported against this
        // one.
        errors.update { emptyMap() }

        logger.d { "Starting to locate devices indefinitely" }

        val fakeDeviceFlow = locateFakeDeviceFlow()

        // With an extra buffer of 3 and DROP_OLDEST, emit never suspends, so the USB-HID and TCP
        // flows are not held up by slow Bluetooth connects; a fourth pending device pushes out the
        // oldest.
        val devicesToBeConvertedToBluetooth = MutableSharedFlow<Device>(
            extraBufferCapacity = 3,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        // devices found over USB-HID or WIFI are turned into Bluetooth devices, once per MAC address
        val convertedBluetoothDevicesFlow =
            devicesToBeConvertedToBluetooth
                .distinctUntilChangedBy { device ->
                    device.deviceInfo.macAddress
                }
                .mapNotNull { device ->
                    deviceLocator.tryToConnectToBluetoothDevice(
                        RemoteAddress(device.deviceInfo.macAddress),
                        IOOperator.Interface.BLUETOOTH_NATIVE
                    ).getOrNull()
                }
                .flowOn(AppDispatchers.io)

        // distinctUntilChangedBy only skips consecutive repeats: MACs A, A, B, A lead to connect
        // attempts for A, B and A again.
        val hidFlow = locateUsbHidDevicesFlow(
            deviceTypes = deviceTypes,
            onEachDevice = { device -> devicesToBeConvertedToBluetooth.emit(device) }
        )
        val wifiFlow = locateWifiDevicesFlow(
            deviceTypes = deviceTypes,
            onEachDevice = { device -> devicesToBeConvertedToBluetooth.emit(device) },
        )
        // Native scanning and the converted devices share one flow, so a failure in either
        // restarts both and is recorded under BLUETOOTH_NATIVE.
        val btNativeFlow = locateBtNativeDevicesFlow(
            nativeBtDevicesFlow =
            locateBluetoothDevicesFlow(
                opInterface = IOOperator.Interface.BLUETOOTH_NATIVE,
                deviceTypes = deviceTypes
            ),
            convertedBluetoothDevicesFlow = convertedBluetoothDevicesFlow
        )

        // only when a USB-SERIAL scanner is available
        val btDongleAndUsbSerialFlow = if (hasUsbSerialInterface(scanners)) {
            // A serial port excluded after finding an InCardio becomes scannable again once more
            // than 10 seconds have passed since that find.
            val usbSerialDevicesFlow = locateUsbSerialDevicesFlow(
                timeout = 10.seconds,
                deviceTypes = deviceTypes
            )
            val btDongleDevicesFlow = locateBluetoothDongleDevicesFlow(
                deviceTypes = deviceTypes
            )

            mangeDeviceLocationSequentiallyUsingUsbSerialAndBluetoothDongle(
                locateUsbSerialDevicesFlow = usbSerialDevicesFlow,
                locateBtDongleDevicesFlow = btDongleDevicesFlow,
            )
        } else {
            // combine emits nothing until every source has emitted, so this single empty list
            // keeps the missing serial branch from blocking the output.
            flowOf(emptyList())
        }

        // After all five sources have emitted once, any new list from one source re-emits the
        // flattened union of the latest lists from all five.
        return combine(
            fakeDeviceFlow,
            hidFlow,
            wifiFlow,
            btNativeFlow,
            btDongleAndUsbSerialFlow,
        ) { lists ->
            lists.flatMap { it }
        }
    }

    /**
     * Suspends until a device with exactly this MAC address appears on any transport; all scans
     * are cancelled once it is found.
     */
    override suspend fun locateDevice(macAddress: String): Device {
        logger.d { "Starting to locate device $macAddress" }

        errors.update { emptyMap() }

        val deviceTypes = DeviceType.all()

        val fakeDeviceFlow = locateFakeDeviceFlow()

        // No onEachDevice callback here, so USB-HID and TCP finds are not converted to Bluetooth.
        val hidFlow = locateUsbHidDevicesFlow(deviceTypes = deviceTypes)
        val wifiFlow = locateWifiDevicesFlow(deviceTypes = deviceTypes)
        val remoteAddress = RemoteAddress(macAddress)
        // Connects directly to the requested address instead of scanning, retrying until the
        // connection succeeds.
        val btNativeFlow = locateBtNativeDevicesFlow(
            nativeBtDevicesFlow =
            connectToBluetoothDeviceFlow(
                remoteAddress = remoteAddress,
                opInterface = IOOperator.Interface.BLUETOOTH_NATIVE,
            ),
            convertedBluetoothDevicesFlow = emptyFlow(),
        )

        // only when a USB-SERIAL scanner is available
        val btDongleAndUsbSerialFlow = if (hasUsbSerialInterface(scanners)) {
            val usbSerialDevicesFlow = locateUsbSerialDevicesFlow(
                timeout = 10.seconds,
                deviceTypes = deviceTypes,
            )
            // The dongle also connects to the requested address rather than scanning all devices.
            val btDongleDevicesFlow = connectToBluetoothDongleDevicesFlow(
                remoteAddress = remoteAddress,
            )

            mangeDeviceLocationSequentiallyUsingUsbSerialAndBluetoothDongle(
                locateUsbSerialDevicesFlow = usbSerialDevicesFlow,
                locateBtDongleDevicesFlow = btDongleDevicesFlow,
            )
        } else {
            flowOf(emptyList())
        }

        // merge is used instead of combine so a single source's list is enough; first stops at the
        // first list containing the MAC and cancels the rest.
        val devices = merge(
            fakeDeviceFlow,
            hidFlow,
            wifiFlow,
            btNativeFlow,
            btDongleAndUsbSerialFlow,
        ).first { list ->
            list.any { it.device.deviceInfo.macAddress == macAddress }
        }

        // Cannot throw, because the list was only accepted when it held this MAC.
        return devices.first { deviceAndTime ->
            deviceAndTime.device.deviceInfo.macAddress == macAddress
        }.device.also {
            logger.d { "Found device ${it.deviceInfo}" }
        }
    }

    /**
     * withFake is a StateFlow, so its current value arrives first and each later toggle re-emits;
     * the timestamp is taken at each toggle.
     */
    private fun locateFakeDeviceFlow(): Flow<List<DeviceAndTime>> =
        withFake
            .map { useFake ->
                if (useFake) listOf(DeviceAndTime(FakeDevice(), Clock.System.now())) else emptyList()
            }
            .flowOn(AppDispatchers.io)

    /**
     * onEach runs after retryAndUpdateErrors, so the callback sees each device only once the
     * USB_HID error entry has been cleared.
     */
    private fun locateUsbHidDevicesFlow(
        deviceTypes: List<DeviceType>,
        onEachDevice: suspend (Device) -> Unit = {},
    ): Flow<List<DeviceAndTime>> =
        deviceLocator
            .locateDevices(
                transports = listOf(IOOperator.Interface.USB_HID),
                deviceTypes = deviceTypes
            )
            .retryAndUpdateErrors(IOOperator.Interface.USB_HID)
            .onEach(onEachDevice)
            .aggregate { }
            .logOnEach("USB-HID")

    private fun locateWifiDevicesFlow(
        deviceTypes: List<DeviceType>,
        onEachDevice: suspend (Device) -> Unit = {},
    ): Flow<List<DeviceAndTime>> =
        deviceLocator
            .locateDevices(
                transports = listOf(IOOperator.Interface.SOCKET_TCP),
                deviceTypes = deviceTypes
            )
            .retryAndUpdateErrors(IOOperator.Interface.SOCKET_TCP)
            .onEach(onEachDevice)
            .aggregate()
            .logOnEach("WIFI")

    /**
     * retryWhen restarts the merged flow, re-collecting both the native scan and the conversion
     * shared flow after a failure.
     */
    private fun locateBtNativeDevicesFlow(
        nativeBtDevicesFlow: Flow<Device>,
        convertedBluetoothDevicesFlow: Flow<Device>,
    ): Flow<List<DeviceAndTime>> =
        merge(
            nativeBtDevicesFlow,
            convertedBluetoothDevicesFlow
        )
            .retryAndUpdateErrors(IOOperator.Interface.BLUETOOTH_NATIVE)
            .aggregate()
            .logOnEach("BT-NATIVE")

    private fun locateUsbSerialDevicesFlow(
        timeout: Duration,
        deviceTypes: List<DeviceType>
    ): Flow<Device> {
        // Only InCardio devices are looked for over USB-serial; without that type the serial turn
        // of the loop completes at once.
        if (DeviceType.INCARDIO !in deviceTypes) {
            return emptyFlow()
        }

        // Maps a port path to the epoch milliseconds of its last find; lives as long as this flow
        // object, so it persists across loop turns and retries.
        val scannedSerialPorts = mutableMapOf<String, Long>()

        return deviceLocator
            .locateDevices(
                transports = listOf(IOOperator.Interface.USB_SERIAL),
                deviceTypes = listOf(DeviceType.INCARDIO)
            )
            .onStart {
                logger.d { "starting to locate all incardios with USB-SERIAL" }
                // Example with the 10 s timeout: a port found at 0 ms is re-included at a start at
                // 12000 ms (12000 − 0 > 10000) but stays excluded at 8000 ms.
                val now = Clock.System.now().toEpochMilliseconds()
                scannedSerialPorts.forEach { (comPort, scanTime) ->
                    if (now - scanTime > timeout.inWholeMilliseconds) {
                        desktopUsbSerialScanner?.removeExcludedPort(comPort)
                    }
                }
            }
            .onEach { device ->
                // the port of a found InCardio is excluded from the next usb-serial scan,
                // so that multiple InCardio usb-serial devices can be found at the same time
                (device.interfaceInfo as? DeviceInterfaceInfo.Serial)?.also {
                    // Excludes the port from the following serial scans until the timeout check
                    // above releases it.
                    desktopUsbSerialScanner?.addExcludedPort(it.comPortPath)
                    scannedSerialPorts[it.comPortPath] = Clock.System.now().toEpochMilliseconds()
                }
            }
            .retryAndUpdateErrors(IOOperator.Interface.USB_SERIAL)
    }

    // locates devices with the bluetooth dongle, remembering the ones found
    private fun locateBluetoothDongleDevicesFlow(
        deviceTypes: List<DeviceType>
    ): Flow<Device> {
        // Kept across restarts of the returned flow, so later turns of the serial/dongle loop
        // still know earlier dongle finds.
        val devicesFound = mutableSetOf<Device>()

        fun anyLegacyIncardioFound(): Boolean =
            devicesFound.any { device -> deviceIsLegacyIncardio(device) }

        return locateBluetoothDevicesFlow(
            IOOperator.Interface.BLUETOOTH_DONGLE,
            deviceTypes,
        )
            .onStart {
                // A legacy InCardio already seen on the dongle means BT-NATIVE failures are
                // dropped from errors at the start of each new dongle turn.
                if (anyLegacyIncardioFound() && hasUsbSerialInterface(scanners)) {
                    logger.d { "Clearing all BT-NATIVE errors" }
                    errors.update {
                        it.minus(IOOperator.Interface.BLUETOOTH_NATIVE)
                    }
                }
            }
            .onEach { device ->
                devicesFound.add(device)
            }
            .onCompletion {
                // Runs on normal completion, cancellation or failure; when no legacy InCardio was
                // found the BT-NATIVE error entry is dropped.
                if (!anyLegacyIncardioFound()) {
                    logger.d { "No legacy incardio found with BT-DONGLE, clearing all BT-NATIVE errors" }
                    errors.update {
                        it.minus(IOOperator.Interface.BLUETOOTH_NATIVE)
                    }
                }
            }
            .retryAndUpdateErrors(IOOperator.Interface.BLUETOOTH_DONGLE)
    }

    private fun locateBluetoothDevicesFlow(
        opInterface: IOOperator.Interface,
        deviceTypes: List<DeviceType>,
    ): Flow<Device> = runBluetoothFlow(opInterface) {
        // Re-emitting inside runBluetoothFlow applies its interface check and Mac rule to this
        // scan.
        deviceLocator.locateDevices(
            transports = listOf(opInterface),
            deviceTypes = deviceTypes
        ).collect { device ->
            emit(device)
        }
    }

    private fun connectToBluetoothDongleDevicesFlow(
        remoteAddress: RemoteAddress
    ): Flow<Device> {
        // Remembers the last device connected so completion can decide whether to wait.
        var connectedDevice: Device? = null

        return connectToBluetoothDeviceFlow(
            remoteAddress = remoteAddress,
            opInterface = IOOperator.Interface.BLUETOOTH_DONGLE,
        )
            .onEach { device ->
                connectedDevice = device
            }
            .onCompletion {
                // completion is delayed when the connected device is a legacy incardio
                if (deviceIsLegacyIncardio(connectedDevice)) {
                    // The pause holds back completion, and with it the next USB-serial turn in the
                    // sequential loop.
                    delay(5.seconds)
                }
            }
            .retryAndUpdateErrors(IOOperator.Interface.BLUETOOTH_DONGLE)
    }

    private fun connectToBluetoothDeviceFlow(
        remoteAddress: RemoteAddress,
        opInterface: IOOperator.Interface
    ): Flow<Device> = runBluetoothFlow(opInterface = opInterface) {
        // Loops until tryToConnectToBluetoothDevice yields a device; a failed or null result leads
        // to another attempt one second later.
        var device: Device? = null

        while (device == null) {
            deviceLocator.tryToConnectToBluetoothDevice(
                remoteAddress = remoteAddress,
                opInterface = opInterface
            )
                .also { result: Result<Device?> ->
                    result.onFailure {
                        // Failures are logged, not thrown, so they never reach
                        // retryAndUpdateErrors; only exceptions escaping the call do.
                        logger.w { "Failed to connect to device due to: $it" }
                    }
                }
                // if the connection fails, device is assigned null, which will keep retrying
                // to connect to the device.
                .getOrNull()
                .also { connectedDevice ->
                    device = connectedDevice
                }

            // Also runs after a success: two failures then a success emit after about 3 seconds.
            delay(1.seconds)
        }
        // to assert with the compiler that the device variable is not null
        device?.let {
            // Emits exactly one device, after which the flow completes.
            emit(it)
        }
    }

    private fun <T> runBluetoothFlow(
        opInterface: IOOperator.Interface,
        run: suspend FlowCollector<T>.() -> Unit,
    ): Flow<T> {
        // Throws IllegalStateException at flow construction for any non-Bluetooth interface.
        check(opInterface.isBluetooth) { "This only accepts a bluetooth interface" }
        // Native Bluetooth on Mac yields an empty flow that completes immediately, so no native
        // scan or connect runs there.
        return if (opInterface == IOOperator.Interface.BLUETOOTH_NATIVE && NativePlatform.current is Mac
        ) emptyFlow()
        else flow { run() }
    }

    private fun mangeDeviceLocationSequentiallyUsingUsbSerialAndBluetoothDongle(
        locateUsbSerialDevicesFlow: Flow<Device>,
        locateBtDongleDevicesFlow: Flow<Device>,
    ): Flow<List<DeviceAndTime>> =
        flow {
            // Resets exclusions once per collection, so ports excluded by an earlier locate call
            // are scanned again.
            desktopUsbSerialScanner?.clearExcludedComPorts()
            while (currentCoroutineContext().isActive) {
                // The dongle turn begins only after the serial flow completes, so the two never
                // scan at the same time.
                locateUsbSerialDevicesFlow.collect { device -> emit(device) }

                // Throws CancellationException if the collector was cancelled during the serial
                // turn, skipping the dongle turn.
                currentCoroutineContext().ensureActive()

                locateBtDongleDevicesFlow.collect { device -> emit(device) }
            }
        }
            .aggregate { }
            .logOnEach("USB-SERIAL/BT-DONGLE")

    private fun hasUsbSerialInterface(scanners: List<InterfaceScanner>): Boolean =
        scanners.any { scanner ->
            scanner.transport == IOOperator.Interface.USB_SERIAL
        }

    /**
     * retryWhen always returns true, so a failing flow is restarted indefinitely without delay,
     * and each failure replaces the interface's stored cause.
     */
    private fun Flow<Device>.retryAndUpdateErrors(iface: IOOperator.Interface) =
        retryWhen { cause, _ ->
            logger.d { "-------------------------- $iface = ${cause.message}" }
            errors.update { errors ->
                errors + Pair(iface, cause)
            }
            true
        }
            .onEach {
                // Each device delivered clears this interface's error, so an entry only remains
                // while the interface keeps failing without finding anything.
                errors.update { currentErrors ->
                    currentErrors.minus(iface)
                }
            }

    private fun Flow<List<DeviceAndTime>>.logOnEach(interfaces: String) =
        onEach { list ->
            logger.d {
                "Received new list from $interfaces: ${
                    list.map { it.device }
                }"
            }
        }

    /**
     * Legacy here means an InCardio whose firmwareVersion is 33 or lower; null and other device
     * types give false.
     */
    private fun deviceIsLegacyIncardio(device: Device?) =
        device is InCardio && device.deviceInfo.firmwareVersion <= 33
}

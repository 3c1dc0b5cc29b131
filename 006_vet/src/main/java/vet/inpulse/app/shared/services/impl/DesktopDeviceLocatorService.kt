/*
 * Finds devices on the desktop through mDNS, USB HID, USB serial, a Bluetooth dongle and, when one
 * is supplied, native Bluetooth, and publishes them as state flows. A continuous search builds one
 * flow per entry of searchInterfaces and hands the map to the delegated job manager; each emission
 * replaces that interface's entries in rawDevices. The devices flow derives from rawDevices and
 * adds a Bluetooth copy of devices found only over other transports. A single-device search builds
 * flows aimed at one MAC address and returns the device the delegated search yields. locatingState
 * shows Active while either search runs and goes back to Idle when it stops or ends.
 */
package vet.inpulse.app.shared.services.impl

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorErrorHandler
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorErrorHandlerImpl
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorJobManager
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorJobManagerImpl
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorState
import vet.inpulse.app.shared.services.deviceLocator.FakeDeviceLocator
import vet.inpulse.app.shared.services.deviceLocator.FakeDeviceLocatorImpl
import vet.inpulse.app.shared.services.deviceLocator.deviceLocatorCoroutineScope
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.InCardio
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.StaticEspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.hasBluetooth
import vet.inpulse.miroza.core.device.types.toBluetoothDeviceOrNull
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.DeviceLocatorImpl
import vet.inpulse.miroza.core.locator.InterfaceScanner
import vet.inpulse.miroza.core.locator.aggregateIndefinitely
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.desktop.io.bluetoothDongle.BluetoothDongleScanner
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.DongleLocator
import vet.inpulse.shared.log.LoggerInterface

/**
 * Desktop service that uses [DeviceLocatorImpl] to locate devices on various
 * interfaces, on request or continuously.
 *
 * Devices with Bluetooth capability found on other interfaces are also offered as Bluetooth devices.
 */
class DesktopDeviceLocatorService<DONGLE_ADAPTER, DONGLE_REMOTE_ADDRESS, NATIVE_ADAPTER, NATIVE_REMOTE_DEVICE>(
    mdnsScanner: InterfaceScanner,
    usbHidScanner: InterfaceScanner,
    usbSerialScanner: InterfaceScanner,
    private val btDongleScanner: BluetoothDongleScanner<DONGLE_ADAPTER, DONGLE_REMOTE_ADDRESS>,
    private val btNativeScanner: BluetoothScanner<NATIVE_ADAPTER, NATIVE_REMOTE_DEVICE>?,
    private val dongleLocator: DongleLocator<DONGLE_ADAPTER>,
    btMacPatternProvider: EspressifBtMacPatternProvider = StaticEspressifBtMacPatternProvider,
    override val deviceTypes: List<DeviceType> = DeviceType.all(),

    private val scope: CoroutineScope = deviceLocatorCoroutineScope("DesktopDeviceLocatorService"),
    errorHandler: DeviceLocatorErrorHandler = DeviceLocatorErrorHandlerImpl(),
    stateHandler: DeviceLocatorJobManager = DeviceLocatorJobManagerImpl(
        scope = scope,
        errorHandler = errorHandler,
    ),

    fakeDeviceLocator: FakeDeviceLocator = FakeDeviceLocatorImpl(),
) : DeviceLocatorService,
    DeviceLocatorErrorHandler by errorHandler,
    DeviceLocatorJobManager by stateHandler,
    FakeDeviceLocator by fakeDeviceLocator,
    KoinComponent {

    override val logger: LoggerInterface = mirozaLogModule.getLogger("DesktopDeviceLocatorService")

    /**
     * The native scanner joins the list only when it is non-null, the same condition that adds
     * BLUETOOTH_NATIVE to searchInterfaces. No scanner here serves VIRTUAL, which is fed by the
     * fake locator delegate instead.
     */
    override val deviceLocator = DeviceLocatorImpl(
        scanners = buildList {
            add(mdnsScanner)
            add(usbHidScanner)
            add(usbSerialScanner)
            add(btDongleScanner)
            if (btNativeScanner != null) add(btNativeScanner)
        },
        espressifBtMacPatternProvider = btMacPatternProvider,
    )

    /**
     * Devices as reported by the scanners, before the Bluetooth conversion done for [devices].
     */
    private val rawDevices = MutableStateFlow<List<DeviceAndTime>>(emptyList())

    /**
     * mapLatest cancels a conversion still running when rawDevices changes and starts again with
     * the newer list, so a slow Bluetooth lookup never publishes stale results. Eagerly starts
     * collecting in scope at once, so devices begins as an empty list before any subscriber
     * exists.
     */
    override val devices = rawDevices.mapLatest { devices ->
        withConvertedBluetoothDevices(devices)
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Only this class sets it: Active when a search starts, and Idle when a search is stopped or a
     * single-device search returns or throws.
     */
    override val locatingState = MutableStateFlow<DeviceLocatorState>(DeviceLocatorState.Idle)

    /**
     * USB_NATIVE is never added, so its empty branch in the flow builders is reached only when a
     * caller passes that interface. buildSet keeps insertion order, so the map built from this set
     * follows the order listed here.
     */
    override val searchInterfaces = buildSet {
        add(IOOperator.Interface.VIRTUAL)
        add(IOOperator.Interface.SOCKET_TCP)
        add(IOOperator.Interface.USB_HID)
        add(IOOperator.Interface.USB_SERIAL)
        add(IOOperator.Interface.BLUETOOTH_DONGLE)

        if (btNativeScanner != null) {
            add(IOOperator.Interface.BLUETOOTH_NATIVE)
        }
    }

    /**
     * Start locating devices on all [searchInterfaces] and publishing them to [devices] flow.
     * Errors can be accessed through [errors] flow.
     */
    override fun locateDevicesIndefinitely() {
        logger.d { "Starting to locate devices indefinitely" }

        // Jobs from an earlier call are cancelled before new flows start, so calling this twice
        // does not leave two collectors writing to rawDevices.
        cancelLocating()
        clearInterfacesErrors()
        locatingState.update { DeviceLocatorState.Active }

        // Each interface maps to a flow that is not collected yet; startLocating receives them
        // all.
        val searching = searchInterfaces.associateWith(::prepareLocateIndefinitelyFlow)

        // Example: rawDevices holds A over USB_HID and B over BLUETOOTH_DONGLE. If USB_HID then
        // emits [C], the list becomes [B, C], so a device that vanishes from one interface drops
        // out without touching the other interfaces.
        startLocating(searching) { iface, newDevices ->
            // First remove all previous devices in the iface and then just replace with new ones
            rawDevices.update { devices ->
                devices.filter { it.device.`interface` != iface } + newDevices
            }
        }
    }

    /**
     * locatingState becomes Idle even when iface names a single interface and the others keep
     * running.
     */
    override suspend fun stopLocating(iface: IOOperator.Interface?) {
        cancelLocatingAndWait(iface)
        locatingState.update { DeviceLocatorState.Idle }
    }

    /**
     * [deviceType], if given, limits the search to the interfaces returned by [searchInterfacesFor];
     * otherwise [searchInterfaces] are used.
     */
    override suspend fun locateDevice(macAddress: String, deviceType: DeviceType?): Device {
        logger.d { "Starting to locate device $macAddress (deviceType=$deviceType)" }
        clearInterfacesErrors()
        locatingState.update { DeviceLocatorState.Active }

        // Unlike locateDevicesIndefinitely, this does not cancel running jobs first.
        val interfaces = deviceType?.let { searchInterfacesFor(it) } ?: searchInterfaces
        // One RemoteAddress is built and shared by every Bluetooth connection flow.
        val remoteAddress = RemoteAddress(macAddress)

        // Each interface is mapped to its search flow for this MAC address; only the two Bluetooth
        // interfaces use the address.
        val searching = interfaces.associateWith { flow ->
            flow.prepareLocateFlow(remoteAddress)
        }

        val device = try {
            // The delegated overload takes the interface-to-flow map and returns the device it
            // finds.
            locateDevice(macAddress, searching)
        } finally {
            // State returns to Idle whether a device is found or locateDevice throws.
            locatingState.update { DeviceLocatorState.Idle }
        }

        logger.d { "Found device ${device.deviceInfo} via ${device.`interface`}, scanner stopped" }
        return device
    }

    /**
     * The when covers every Interface value with no else branch, so adding a new enum value causes
     * a compile error here until it is handled.
     */
    private fun prepareLocateIndefinitelyFlow(iface: IOOperator.Interface): Flow<List<DeviceAndTime>> =
        when (iface) {
            IOOperator.Interface.VIRTUAL -> prepareFakeDeviceLocating()
            IOOperator.Interface.USB_SERIAL -> prepareUsbSerialLocating()
            IOOperator.Interface.USB_HID -> prepareUsbHidLocating()
            IOOperator.Interface.BLUETOOTH_DONGLE -> prepareBluetoothDongleLocating()
            IOOperator.Interface.BLUETOOTH_NATIVE -> prepareBluetoothNativeLocating()
            IOOperator.Interface.SOCKET_TCP -> prepareWifiLocating()
            IOOperator.Interface.USB_NATIVE -> flowOf(emptyList())
        }

    /**
     * This matches prepareLocateIndefinitelyFlow except for the two Bluetooth branches, which try
     * to connect to the given address instead of scanning.
     */
    private fun IOOperator.Interface.prepareLocateFlow(
        remoteAddress: RemoteAddress,
    ): Flow<List<DeviceAndTime>> = when (this) {
        IOOperator.Interface.VIRTUAL -> prepareFakeDeviceLocating()
        IOOperator.Interface.USB_SERIAL -> prepareUsbSerialLocating()
        IOOperator.Interface.USB_HID -> prepareUsbHidLocating()
        IOOperator.Interface.BLUETOOTH_DONGLE -> prepareBluetoothDongleConnection(
            remoteAddress,
        )

        IOOperator.Interface.BLUETOOTH_NATIVE -> prepareBluetoothNativeConnection(remoteAddress)
        IOOperator.Interface.SOCKET_TCP -> prepareWifiLocating()
        IOOperator.Interface.USB_NATIVE -> flowOf(emptyList())
    }

    //
    // Common device locators
    //
    private fun prepareUsbSerialLocating(onEachDevice: suspend (Device) -> Unit = {}): Flow<List<DeviceAndTime>> = if (!deviceTypes.contains(DeviceType.INCARDIO)) {
        // When INCARDIO is excluded from deviceTypes, USB serial emits one empty list and never
        // scans.
        flowOf(emptyList())
    } else {
        // USB serial is searched for INCARDIO devices only, whatever else deviceTypes holds.
        deviceLocator.locateDevices(
            transports = listOf(IOOperator.Interface.USB_SERIAL),
            deviceTypes = listOf(DeviceType.INCARDIO),
        )
            .onStart {
                // Runs each time the flow is collected, before the scan, so a dongle is looked for
                // even when the serial search is the first to start.
                verifyDongleExistsAndFindIfNecessary()
                logger.d { "Starting to locate devices with USB-SERIAL" }
            }
            .onEach(onEachDevice)
            .aggregateIndefinitely()
            .logOnEach("USB-SERIAL")
            .flowOn(AppDispatchers.io)
    }

    /**
     * Returns at once if the dongle scanner already has a dongle. If the locator finds none, the
     * scanner stays without a dongle and no error is raised.
     */
    private suspend fun verifyDongleExistsAndFindIfNecessary() {
        if (btDongleScanner.dongle != null) return // Dongle already exists

        logger.d { "Starting to locate dongle" }
        val dongle = dongleLocator.getOrFindDongle()
        logger.d { "Found dongle: $dongle" }

        if (dongle != null) {
            btDongleScanner.dongle = dongle
        }
    }

    //
    // Bluetooth dongle locators
    //
    private fun prepareBluetoothDongleLocating(): Flow<List<DeviceAndTime>> {
        // This set belongs to the returned flow and is shared by every collection of it; onStart
        // clears it so one run's legacy check never sees devices from an earlier run.
        val devicesFound = mutableSetOf<Device>()

        fun anyLegacyIncardioFound(): Boolean =
            devicesFound.any { deviceIsLegacyIncardio(it) }

        return deviceLocator.locateDevices(
            transports = listOf(IOOperator.Interface.BLUETOOTH_DONGLE),
            deviceTypes = deviceTypes,
        )
            .onStart {
                logger.d { "Starting to locate devices with BT-DONGLE" }
                devicesFound.clear()
            }
            .onEach { devicesFound.add(it) }
            .onCompletion {
                // Upstream has finished here. If any device from this run is a legacy IN-Cardio,
                // completion is held back five seconds before aggregateIndefinitely sees it.
                if (anyLegacyIncardioFound()) {
                    delay(5.seconds)
                }
            }
            .aggregateIndefinitely()
            .logOnEach("BT-DONGLE")
            .flowOn(AppDispatchers.io)
    }

    private fun prepareBluetoothDongleConnection(
        remoteAddress: RemoteAddress,
    ): Flow<List<DeviceAndTime>> {
        // Holds the last device the connection flow emitted; the completion handler checks only
        // this one device.
        var connectedDevice: Device? = null
        return prepareBluetoothConnection(remoteAddress, IOOperator.Interface.BLUETOOTH_DONGLE)
            .onEach { connectedDevice = it }
            .onCompletion { _ ->
                if (deviceIsLegacyIncardio(connectedDevice)) {
                    // Legacy IN-Cardio devices get a pause before the flow completes.
                    delay(5.seconds)
                }
            }
            .onStart { logger.d { "Starting try to connect to device with BT-DONGLE" } }
            .aggregateIndefinitely()
            .logOnEach("BT-DONGLE")
            .flowOn(AppDispatchers.io)
    }

    /**
     * Returns null when the device type has no Bluetooth, when neither scanner gives an
     * IOOperator, or when anything in the try block throws; the exception is logged as a warning.
     * The dongle scanner is asked first, and the native scanner only when the dongle returns null.
     */
    private suspend fun convertToBluetoothOrNull(device: Device): Device? {
        if (!device.deviceInfo.deviceType.hasBluetooth()) return null

        val mac = device.deviceInfo.macAddress

        return try {
            val remoteAddress = RemoteAddress(mac)
            val ioOperator = btDongleScanner.getIOOperator(remoteAddress)
                ?: btNativeScanner?.getIOOperator(remoteAddress)

            logger.d { "Trying to convert device $mac to bluetooth: $ioOperator" }
            ioOperator
                ?.let { device.toBluetoothDeviceOrNull(it) }
        } catch (e: Exception) {
            logger.w(e) { "DEVICE-CONVERTER -> failed to convert device" }
            null
        }
    }

    /**
     * Only InCardio devices with firmware 33 or lower count as legacy: 33 gives true, 34 gives
     * false, and null or any other device type gives false.
     */
    private fun deviceIsLegacyIncardio(device: Device?) =
        (device as? InCardio)?.let { it.deviceInfo.firmwareVersion <= 33 } ?: false

    /**
     * Adds a Bluetooth variant for every device with Bluetooth capability that was found
     * only on non-Bluetooth, non-virtual interfaces; the original entries are kept.
     */
    private suspend fun withConvertedBluetoothDevices(
        devicesToConvert: List<DeviceAndTime>,
    ): List<DeviceAndTime> {
        val result = mutableListOf<DeviceAndTime>()

        // Entries are grouped by MAC, and groupBy keeps first-seen order. The first entry's type
        // and interface decide for the whole group.
        devicesToConvert.groupBy { it.device.deviceInfo.macAddress }.values.forEach { devicesForMac ->
            val first = devicesForMac.first()
            val hasBt = first.device.deviceInfo.deviceType.hasBluetooth()
            val isVirtual = first.device.`interface` == IOOperator.Interface.VIRTUAL

            // Example: a MAC seen over USB_SERIAL and BLUETOOTH_DONGLE is not converted, because a
            // Bluetooth entry exists. A MAC seen only over USB_SERIAL is converted if its type has
            // Bluetooth.
            val shouldConvertToBT =
                hasBt && !isVirtual && devicesForMac.none { it.device.`interface`.isBluetooth() }

            // when (true) acts as an if. On success, the group's original entries are kept and the
            // Bluetooth copy is added after them with the first entry's location time. If
            // conversion fails, only the originals are kept.
            when (true) {
                shouldConvertToBT -> convertToBluetoothOrNull(first.device)
                    ?.let {
                        logger.d { "Converted device to bluetooth: ${first.device.deviceInfo}" }
                        result.addAll(devicesForMac + DeviceAndTime(it, first.locationEpochTime))
                    }
                    ?: result.addAll(devicesForMac)

                else -> result.addAll(devicesForMac)
            }
        }

        // The result holds every input entry plus at most one converted entry per MAC.
        return result
    }
}

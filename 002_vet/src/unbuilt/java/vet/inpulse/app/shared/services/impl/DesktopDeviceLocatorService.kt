/*
 * Finds medical devices on a desktop over several interfaces and keeps one live list of what was
 * found. Each interface gets its own flow, built by the prepare helpers and started through
 * `startLocating` or the two-argument `searchDevice`. Each batch an interface emits replaces that
 * interface's entries in `rawDevices`. `devices` is derived from `rawDevices` by adding a
 * Bluetooth copy of each device that has Bluetooth but was not seen over it. Error tracking, job
 * management and fake devices come through the delegated constructor arguments, and
 * `locatingState` moves between Active and Idle around each run.
 */
package vet.inpulse.app.shared.services.impl

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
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
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.InCardio
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.StaticEspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.hasBluetooth
import vet.inpulse.miroza.core.device.types.toBluetoothDeviceOrNull
import vet.inpulse.miroza.core.io.IOOperator.Interface
import vet.inpulse.miroza.core.io.IOOperator.Interface.BLUETOOTH_DONGLE
import vet.inpulse.miroza.core.io.IOOperator.Interface.BLUETOOTH_NATIVE
import vet.inpulse.miroza.core.io.IOOperator.Interface.SOCKET_TCP
import vet.inpulse.miroza.core.io.IOOperator.Interface.USB_HID
import vet.inpulse.miroza.core.io.IOOperator.Interface.USB_SERIAL
import vet.inpulse.miroza.core.io.IOOperator.Interface.VIRTUAL
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.DeviceLocatorImpl
import vet.inpulse.miroza.core.locator.InterfaceScanner
import vet.inpulse.miroza.core.locator.aggregateIndefinitely
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.locator.usb.UsbSerialScanner
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.desktop.io.bluetoothDongle.BluetoothDongleScanner
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.DongleLocator
import vet.inpulse.shared.log.LoggerInterface

/**
 * The default `stateHandler` is built from the `scope` parameter, so by default the job manager
 * and the `devices` sharing run in the same SupervisorJob scope on the IO dispatcher. A null
 * `btNativeScanner` drops BLUETOOTH_NATIVE from the scanner list and from both locating maps.
 */
@Suppress("LongParameterList")
class DesktopDeviceLocatorService<DONGLE_ADAPTER, DONGLE_REMOTE_ADDRESS, NATIVE_ADAPTER, NATIVE_REMOTE_DEVICE>(
    mdnsScanner: InterfaceScanner,
    usbHidScanner: InterfaceScanner,
    usbSerialScanner: UsbSerialScanner,
    private val btDongleScanner: BluetoothDongleScanner<DONGLE_ADAPTER, DONGLE_REMOTE_ADDRESS>,
    private val btNativeScanner: BluetoothScanner<NATIVE_ADAPTER, NATIVE_REMOTE_DEVICE>?,

    private val dongleLocator: DongleLocator<DONGLE_ADAPTER>,
    btMacPatternProvider: EspressifBtMacPatternProvider = StaticEspressifBtMacPatternProvider,
    deviceTypes: List<DeviceType> = DeviceType.all(),

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io),

    errorHandler: DeviceLocatorErrorHandler = DeviceLocatorErrorHandlerImpl(),
    stateHandler: DeviceLocatorJobManager = DeviceLocatorJobManagerImpl(scope),
    fakeDeviceLocator: FakeDeviceLocator = FakeDeviceLocatorImpl(),
) : DeviceLocatorService,
    DeviceLocatorErrorHandler by errorHandler,
    DeviceLocatorJobManager by stateHandler,
    FakeDeviceLocator by fakeDeviceLocator,
    KoinComponent {


    override val deviceTypes: List<DeviceType> = deviceTypes

    override val logger: LoggerInterface = mirozaLogModule.getLogger(tag = "DesktopDeviceLocatorService")

    /**
     * Every shown scanner is passed to one locator, and each prepare helper narrows it with its
     * own `interfaces` argument.
     */
    override val deviceLocator: DeviceLocatorImpl = DeviceLocatorImpl(
        scanners = buildList<InterfaceScanner> {
            add(mdnsScanner)
            add(usbHidScanner)
            add(usbSerialScanner)
            add(btDongleScanner)
            if (btNativeScanner != null) {
                add(btNativeScanner)
            }
        },
        btMacPatternProvider = btMacPatternProvider
    )

    /**
     * Holds the merged results of all interfaces before any Bluetooth conversion is applied.
     */
    private val rawDevices = MutableStateFlow(emptyList<DeviceAndTime>())

    /**
     * `mapLatest` cancels a conversion that is still suspended if `rawDevices` changes, so only
     * the newest list is published. `Eagerly` starts collecting at construction, and readers see
     * an empty list until the first conversion ends.
     */
    override val devices: StateFlow<List<DeviceAndTime>> = rawDevices
        .mapLatest { it.withConvertedBluetoothDevices() }
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    override val locatingState = MutableStateFlow<DeviceLocatorState>(DeviceLocatorState.Idle)

    // Public methods
    override fun locateDevicesIndefinitely() {
        logger.d { "Starting to locate devices indefinitely" }
        // Cancelling first keeps a second call from running alongside flows from an earlier call,
        // and clearing errors drops stale errors from that earlier run.
        cancelLocating()
        clearInterfacesErrors()

        locatingState.update { DeviceLocatorState.Active }

        // Start the actual locating with the collected flows
        startLocating(
            interfacesLocating = buildMap<Interface, Flow<List<DeviceAndTime>>> {
                // Start collecting from each interface
                put(VIRTUAL, prepareFakeDeviceLocating())
                put(SOCKET_TCP, prepareWifiLocating())
                put(USB_HID, prepareUsbHidLocating())
                put(USB_SERIAL, prepareUsbSerialLocating())
                put(BLUETOOTH_DONGLE, prepareBluetoothDongleLocating())
                // Each new batch replaces only entries whose device interface equals the emitting
                // key. For example, current [A over USB_SERIAL, B over BLUETOOTH_DONGLE] plus a
                // BLUETOOTH_DONGLE batch [C] gives [A, C]. The same device seen on two interfaces
                // stays twice.
                if (btNativeScanner != null) put(BLUETOOTH_NATIVE, prepareBluetoothNativeLocating())
            },
            onNewDevices = { iface, newDevices ->
                rawDevices.update { currentDevices ->
                    currentDevices.filter { it.device.`interface` != iface } + newDevices
                }
            }
        )
    }

    /**
     * Idle is set only after the cancellation has been waited for, whatever `iface` is passed.
     */
    override suspend fun stopLocating(iface: Interface?) {
        cancelLocatingAndWait(iface)

        // Update state
        locatingState.update { DeviceLocatorState.Idle }
    }

    /**
     * Unlike the indefinite scan, the Bluetooth entries here try to connect to the given address
     * instead of scanning. The other interfaces are prepared the same way as in
     * `locateDevicesIndefinitely`.
     */
    override suspend fun searchDevice(macAddress: String): Device {
        logger.d { "Starting to locate device $macAddress" }
        clearInterfacesErrors()

        locatingState.update { DeviceLocatorState.Active }

        val interfacesLocating = buildMap<Interface, Flow<List<DeviceAndTime>>> {
            // Start collecting from each interface
            put(VIRTUAL, prepareFakeDeviceLocating())
            put(SOCKET_TCP, prepareWifiLocating())
            put(USB_HID, prepareUsbHidLocating())
            put(USB_SERIAL, prepareUsbSerialLocating())
            // One `RemoteAddress` is shared by the dongle and native connection flows.
            val remoteAddress = RemoteAddress(macAddress)
            put(BLUETOOTH_DONGLE, prepareBluetoothDongleConnection(remoteAddress))
            if (btNativeScanner != null) put(
                BLUETOOTH_NATIVE,
                prepareBluetoothNativeConnection(remoteAddress)
            )
        }

        // Start the actual locating with the collected flows
        return try {
            // The two-argument overload runs the prepared flows and returns the device it finds.
            // Here its interface is logged.
            searchDevice(macAddress, interfacesLocating).also {
                logger.d { "Found device ${it.deviceInfo} via ${it.`interface`}, scanner stopped" }
            }
        } finally {
            // Idle is set once the search ends, whether a device is returned or the search throws.
            locatingState.update { DeviceLocatorState.Idle }
        }
    }


    /**
     * On USB serial only INCARDIO devices are searched for. If INCARDIO is not among
     * `deviceTypes`, the result is a flow that emits one empty list.
     */
    private fun prepareUsbSerialLocating(
        onEachDevice: (suspend (Device) -> Unit) = {}
    ): Flow<List<DeviceAndTime>> {
        if (!deviceTypes.contains(DeviceType.INCARDIO)) return flowOf(emptyList())
        return deviceLocator.locateDevices(
            interfaces = listOf(USB_SERIAL),
            deviceTypes = listOf(DeviceType.INCARDIO)
        )
            .onStart {
                // The dongle lookup runs before USB-serial discovery starts on each collection.
                verifyDongleExistsAndFindIfNecessary()

                logger.d { "Starting to locate devices with USB-SERIAL" }
            }
            .onEach(onEachDevice)
            .aggregateIndefinitely()
            .logOnEach("USB-SERIAL")
            .flowOn(AppDispatchers.io)
    }

    /**
     * Searches only while the dongle scanner has no dongle. If the search returns null, the field
     * stays null and the next collection tries again.
     */
    private suspend fun verifyDongleExistsAndFindIfNecessary() {
        if (btDongleScanner.dongle == null) {
            logger.d { "Starting to locate dongle" }
            val locatedDevice = dongleLocator.getOrFindDongle()
            logger.d { "Found dongle: $locatedDevice" }
            if (locatedDevice != null) {
                @Suppress("UNCHECKED_CAST")
                btDongleScanner.dongle = locatedDevice
            }
        }
    }

    private fun prepareBluetoothDongleLocating(): Flow<List<DeviceAndTime>> {
        // Records every device this flow emitted, so completion can tell whether a legacy InCardio
        // was among them.
        val devicesFound = mutableSetOf<Device>()

        fun anyLegacyIncardioFound(): Boolean {
            return devicesFound.any { it.deviceIsLegacyIncardio() }
        }

        return deviceLocator.locateDevices(
            interfaces = listOf(BLUETOOTH_DONGLE),
            deviceTypes = deviceTypes
        )
            .onStart {
                logger.d { "Starting to locate devices with BT-DONGLE" }
                // Cleared on each start so devices from an earlier collection do not trigger the
                // completion delay.
                devicesFound.clear()
            }

            .onEach { devicesFound.add(it) }
            .onCompletion {
                // Give legacy InCardio devices extra time before completing
                if (anyLegacyIncardioFound()) {
                    // The delay runs before completion reaches `aggregateIndefinitely`, which
                    // holds completion back five seconds.
                    delay(5.toDuration(DurationUnit.SECONDS))
                }
            }
            .aggregateIndefinitely()
            .logOnEach("BT-DONGLE")
            .flowOn(AppDispatchers.io)
    }

    private fun prepareBluetoothDongleConnection(
        remoteAddress: RemoteAddress,
    ): Flow<List<DeviceAndTime>> {
        // Only the last device emitted by the connection flow decides the completion delay.
        var connectedDevice: Device? = null

        return prepareBluetoothConnection(remoteAddress, BLUETOOTH_DONGLE)
            .onEach { connectedDevice = it }
            .onCompletion {
                // Give a legacy InCardio device extra time before completing
                if (connectedDevice.deviceIsLegacyIncardio()) {
                    delay(5.toDuration(DurationUnit.SECONDS))
                }
            }
            .onStart {
                logger.d { "Starting try to connect to device with BT-DONGLE" }
            }

            .aggregateIndefinitely()
            .logOnEach("BT-DONGLE")
            .flowOn(AppDispatchers.io)
    }

    /**
     * Returns null for a device without Bluetooth, when no scanner has an operator for its MAC, or
     * when any Exception is thrown while building the address or getting the operator.
     */
    private suspend fun Device.convertToBluetoothOrNull(): Device? {
        if (!hasBluetooth()) return null

        val mac = this.deviceInfo.macAddress
        return try {
            val address = RemoteAddress(mac)

            // The dongle scanner is asked first. The native scanner is asked only when the dongle
            // returns null, and only if it exists.
            val bt = btDongleScanner.getIOOperator(address) ?: btNativeScanner?.getIOOperator(
                address
            )
            logger.d { "Trying to convert device $mac to bluetooth: ${bt}" }

            bt?.let { toBluetoothDeviceOrNull(bluetoothInterface = it) }
        } catch (e: Exception) {
            logger.w(e) { "DEVICE-CONVERTER -> failed to convert device" }
            null
        }
    }

    /**
     * A null receiver returns false because the `is` check fails. A non-legacy device is an
     * InCardio with a firmware version above 33.
     */
    private fun Device?.deviceIsLegacyIncardio(): Boolean {
        return this is InCardio && this.deviceInfo.firmwareVersion <= 33
    }

    @Suppress("InjectDispatcher")
    private suspend fun List<DeviceAndTime>.withConvertedBluetoothDevices(): List<DeviceAndTime> {
        // Entries are grouped by MAC, and each group is kept whole. At most one converted entry is
        // appended per group. For example, [X over SOCKET_TCP] becomes [X over SOCKET_TCP, X over
        // Bluetooth] with the same location time, while [X over SOCKET_TCP, X over
        // BLUETOOTH_DONGLE] is left unchanged.
        return groupBy { it.device.deviceInfo.macAddress }.values.flatMap { devicesForMac ->
            // True when none of the entries for this MAC already uses a bluetooth interface
            fun notOnTheList() = devicesForMac.none { it.device.`interface`.isBluetooth() }

            // Only the first entry of a group is checked for Bluetooth support and VIRTUAL, and
            // only it is converted.
            val deviceAndTime = devicesForMac.first()

            // VIRTUAL devices are never converted, and a group that already has a
            // Bluetooth-interface entry is not converted again.
            val shouldConvertToBT =
                deviceAndTime.device.hasBluetooth() && deviceAndTime.device.`interface` != VIRTUAL && notOnTheList()

            if (shouldConvertToBT) {
                val converted = deviceAndTime.device.convertToBluetoothOrNull()
                if (converted != null) {
                    logger.d { "Converted device to bluetooth: ${deviceAndTime.device.deviceInfo}" }
                    devicesForMac + DeviceAndTime(converted, deviceAndTime.locationEpochTime)
                } else devicesForMac
            } else devicesForMac
        }
    }

}

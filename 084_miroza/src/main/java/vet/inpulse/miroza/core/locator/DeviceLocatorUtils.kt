/*
 * Finds devices and turns them into concrete device objects. Some flow operators merge scanner
 * events and found devices over repeated collection passes, and drop non-Bluetooth entries that go
 * stale or are not seen again. The probing path runs tryToBuildDevice, then collectInfoFromDevice,
 * which opens a ThreadedCommunicationEngine with UnknownDeviceProtocol and sends GET_INFO under
 * each candidate packet size, with a legacy INCARDIO fallback. DeviceLocatorUtils.buildDevice then
 * picks a protocol, creates a new engine and constructs the concrete device. Each flow operator
 * creates its collection once per call, outside the flow block, so every collector of the returned
 * flow shares it.
 */
package vet.inpulse.miroza.core.locator

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.types.Agile
import vet.inpulse.miroza.core.device.types.AgileV2
import vet.inpulse.miroza.core.device.types.BpScan
import vet.inpulse.miroza.core.device.types.BpScanSV1
import vet.inpulse.miroza.core.device.types.BpScanV2
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.HolterV1
import vet.inpulse.miroza.core.device.types.InCardio
import vet.inpulse.miroza.core.device.types.InCardioCs
import vet.inpulse.miroza.core.device.types.InCardioV3
import vet.inpulse.miroza.core.device.types.InMonitorBasic
import vet.inpulse.miroza.core.device.types.InMonitorV2
import vet.inpulse.miroza.core.device.types.bt_macs.DeviceBtMacPatternProvider
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.log.LogConfiguration
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.InCardioProtocol
import vet.inpulse.miroza.core.protocol.InPulseProtocolV2
import vet.inpulse.miroza.core.protocol.MonitorBasicProtocol
import vet.inpulse.miroza.core.protocol.Protocol
import vet.inpulse.miroza.core.protocol.UnknownDeviceException
import vet.inpulse.miroza.core.protocol.UnknownDeviceProtocol
import vet.inpulse.miroza.core.protocol.message.ConnectBt
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.Disconnect
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.shared.log.LoggerInterface

/**
 * One logger is used by every function here, tagged with the simple name of DeviceLocatorUtils.
 */
internal val logger: LoggerInterface = mirozaLogModule.getLogger(DeviceLocatorUtils::class.simpleName.orEmpty())

/**
 * Combines interface events into a single map: every interface is listed
 * together with all the events received on it so far.
 */
fun Flow<InterfaceScannerEvent>.combineToDeviceLocatorEvents(): Flow<Map<IOOperator.Interface, Set<InterfaceScannerEvent>>> =
    flow {
        // The map is filled with every interface before the first emission, so interfaces that
        // have no events yet still show up with an empty set, and the later lookup by scanner
        // always finds an entry.
        val interfacesAndEvents = mutableMapOf<IOOperator.Interface, MutableSet<InterfaceScannerEvent>>()
        IOOperator.Interface.entries.forEach { iface ->
            interfacesAndEvents[iface] = mutableSetOf()
        }
        // Each emission passes the same mutable map instance rather than a copy. Equal events
        // collapse into one set entry.
        emit(interfacesAndEvents)

        collect { ev ->
            interfacesAndEvents[ev.scanner]?.add(ev)
            emit(interfacesAndEvents)
        }
    }

/**
 * Returns the negated event when the predicate holds, otherwise the event unchanged. The predicate
 * is evaluated exactly once.
 */
inline fun InterfaceScannerEvent.negateIf(predicate: () -> Boolean): InterfaceScannerEvent =
    if (predicate()) {
        this.not()
    } else {
        this
    }

/**
 * Loops forever, collecting upstream for up to one period on each pass, then emitting only the
 * devices received in that pass. Cancelling the collector ends the loop.
 */
fun Flow<Device>.validDevices(
    period: Duration,
    expirationTime: Duration,
): Flow<Set<Device>> {
    // Holds the time each device was first seen, keyed by the Device itself. The map survives
    // across passes and across collectors.
    val devices = mutableMapOf<Device, Instant>()
    val originalFlow = this

    return flow {
        coroutineScope {
            logger.d { "[validDevices] new subscriber" }

            while (true) {
                logger.d { "[validDevices] loop run - start" }
                val eventsReceivedInPeriod = mutableSetOf<Device>()
                logger.d { "[validDevices] there are ${devices.size} devices in list" }

                // If upstream completes before the period ends, the pass ends early and the next
                // pass collects upstream again at once.
                withTimeoutOrNull(period.inWholeMilliseconds) {
                    originalFlow.collect { device ->
                        logger.d { "[validDevices] collected ${validDevicesString(device)}" }

                        // Matching uses MAC and interface only, so a device seen again keeps its
                        // original first-seen time, which is never refreshed.
                        if (!validDevicesAlreadyFound(devices, device)) {
                            devices[device] = Clock.System.now()
                            logger.d { "[validDevices] added ${validDevicesString(device)} to the list" }
                        }
                        eventsReceivedInPeriod.add(device)
                    }
                }

                // Filters out devices that are older than [expirationTime] and don't come from a Bluetooth interface
                val toBeRemoved =
                    devices.filter { device ->
                        val isOutdated = device.value.plus(expirationTime) < Clock.System.now()
                        isOutdated && !device.key.`interface`.isBluetooth()
                    }.keys

                if (toBeRemoved.isNotEmpty()) {
                    logger.d { "[validDevices] there are ${toBeRemoved.size} $toBeRemoved to be removed from the list" }
                    devices.keys.removeAll(toBeRemoved)
                }

                logger.d { "[validDevices] emitting (${eventsReceivedInPeriod.size}) devices" }
                // The emitted set uses Device equality and holds only this pass's arrivals, so a
                // device missing from this pass is absent even if it is still in the map.
                emit(eventsReceivedInPeriod)
            }
        }
    }
}

/**
 * This pair is the identity key for deduplicating and expiring devices in aggregateIndefinitely.
 */
fun Device.macAndInterface(): DeviceMacAndInterface =
    DeviceMacAndInterface(
        mac = this.deviceInfo.macAddress,
        iface = this.`interface`,
    )

/**
 * Keeps a growing list of devices with their first-seen times by re-collecting upstream on each
 * pass. Bluetooth devices are never removed. After each pass, non-Bluetooth devices not seen in
 * that pass are removed, then onFinishedLoop runs, by default a 500 ms pause.
 */
fun Flow<Device>.aggregateIndefinitely(
    onFinishedLoop: suspend () -> Unit =  { delay(500.milliseconds) },
): Flow<List<DeviceAndTime>> {
    // The list is created once per call and shared by all collectors. Every emission passes this
    // same mutable list.
    val devices = mutableListOf<DeviceAndTime>()

    return flow {
        // This tracks what the current pass saw and is cleared at the start of each pass.
        val foundDevicesOnThisLoop = mutableSetOf<DeviceMacAndInterface>()

        // The current list is emitted right away, even when it is empty.
        emit(devices)

        while (currentCoroutineContext().isActive) {
            foundDevicesOnThisLoop.clear()
            try {
                // Inside the flow builder this collects the receiver Flow<Device>, so every loop
                // iteration subscribes to upstream again.
                collect { device ->
                    logger.d { "[aggregateIndefinitely] collected ${aggregateIndefinitelyString(device)}" }

                    if (!aggregateIndefinitelyAlreadyFound(devices, device.macAndInterface())) {
                        // The timestamp is the first-seen time in epoch milliseconds and is never
                        // updated afterwards.
                        val deviceAndTime = DeviceAndTime(device, Clock.System.now().toEpochMilliseconds())
                        devices.add(deviceAndTime)
                        logger.d { "[aggregateIndefinitely] added ${aggregateIndefinitelyString(device)} to the list" }
                    }
                    // Known devices are also recorded here, so they survive the removal step
                    // below.
                    foundDevicesOnThisLoop.add(device.macAndInterface())
                    emit(devices)
                }
            } catch (ex: Exception) {
                // Cancellation is rethrown so the loop stops. Any other exception is only logged,
                // and the loop continues with the removal step.
                if (ex is CancellationException) throw ex
                logger.w(ex) { "Exception while collecting devices: ${ex.message}" }
            }

            // Non-Bluetooth devices that were not seen on this loop are dropped
            val toBeRemoved =
                devices.filter { (device, _) ->
                    !device.`interface`.isBluetooth() &&
                        !foundDevicesOnThisLoop.contains(
                            DeviceMacAndInterface(
                                mac = device.deviceInfo.macAddress,
                                iface = device.`interface`,
                            ),
                        )
                }
            if (toBeRemoved.isNotEmpty()) {
                logger.d { "There are some devices to be excluded from list: $toBeRemoved" }
                devices.removeAll(toBeRemoved)
                emit(devices)
            }

            onFinishedLoop()
        }
    }
}

/**
 * Wraps the probe-and-build steps in a Result. Failure comes from missing device info, a null
 * device, or any non-cancellation exception, which is wrapped as the cause.
 */
suspend fun tryToBuildDevice(
    ioOperator: IOOperator,
    info: DeviceInterfaceInfo,
    deviceBtMacPatternProvider: DeviceBtMacPatternProvider,
): Result<Device> {
    return try {
        logger.d { "trying to build device $info - on interface ${ioOperator.`interface`}" }
        val infoToBuildDevice =
            collectInfoFromDevice(ioOperator, info, deviceBtMacPatternProvider)
                ?: return Result.failure(IllegalStateException("Failed to get device info"))

        val (deviceInfo, state, numBytesForPacketSize) = infoToBuildDevice
        logger.d { "DeviceInfo from device: $deviceInfo   (using $numBytesForPacketSize bytes)" }

        // The codec spec is rebuilt from only the packet-size byte count that got an answer during
        // probing.
        val codecSpec = CodecSpec(numBytesForPacketSize)
        // The probing engine is already stopped by now. This call creates a fresh engine using the
        // protocol chosen for the reported device type.
        val device = DeviceLocatorUtils.buildDevice(codecSpec, deviceInfo, state, ioOperator, info)
        logger.d { "device was built: $device" }

        device?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("Failed to build device: device built is null!"))
    } catch (ex: Exception) {
        if (ex is CancellationException) throw ex
        Result.failure(IllegalStateException("Failed to build device", ex))
    }
}

/**
 * Struct to hold collected info to build device.
 */
private data class InfoToBuildDevice(
    val deviceInfo: DeviceInfo,
    val stateSnapshot: StateSnapshot?,
    val numBytesForPacketSize: Int,
)

/**
 * Probes the device with each candidate codec spec in turn on a single engine and returns the
 * first answer. The engine is stopped before returning.
 */
private suspend fun collectInfoFromDevice(
    ioOperator: IOOperator,
    interfaceInfo: DeviceInterfaceInfo,
    deviceBtMacPatternProvider: DeviceBtMacPatternProvider,
    logConfiguration: LogConfiguration = LogConfiguration(),
): InfoToBuildDevice? {
    logger.d { "getting device info" }
    val possibleTypes = getPossibleDeviceTypes(interfaceInfo, deviceBtMacPatternProvider)
    logger.d { "possible devices related to this interfaceInfo ($interfaceInfo):   $possibleTypes" }

    // A device type without a known packet size may use either 1 or 2 bytes
    val specs =
        possibleTypes
            .mapTo(mutableSetOf<Int?>()) { it.packetSizeBytes }
            .apply { if (contains(null)) addAll(arrayOf(1, 2)) }
            .mapNotNull { sizeBytes ->
                sizeBytes?.let {
                    val maxWriteSize = CodecSpec.calculateMaxPacketSize(it)
                    val maxReceiveSize = CodecSpec.calculateMaxPacketSize(it).coerceAtMost(1000L)
                    CodecSpec(it, maxWriteSize, maxReceiveSize)
                }
            }
    logger.d { "Trying to build MyInfo using these specs: $specs" }

    val codecSpecIterator = specs.iterator()
    /**
     * With no candidate types the spec set is empty and next() throws. tryToBuildDevice reports
     * that as a failure Result.
     */
    var currentSpec = codecSpecIterator.next()
    /**
     * The device type is unknown at this point, so the engine starts with UnknownDeviceProtocol.
     */
    val engine = ThreadedCommunicationEngine(UnknownDeviceProtocol, ioOperator, currentSpec, logConfiguration)

    val context = currentCoroutineContext()
    /**
     * Adding a new Job gives the engine a Job without the caller's Job as parent. The engine's
     * work is ended by engine.stop() in the finally block.
     */
    if (context.isActive && engine.start(CoroutineScope(context + Job()))) {
        try {
            Interactor(engine).run {
                while (true) {
                    // The loop stops with a cancellation exception once the caller is cancelled.
                    currentCoroutineContext().ensureActive()
                    logger.d { "sending getInfo" }
                    val myInfo =
                        sendAndWaitForResponse(GetInfo, { it is MyInfo }, 2L, 1000L)
                            .map { it.message as MyInfo }
                            .getOrNull()
                            ?.also { logger.d { "Did device answer GET_INFO message? $it" } }
                            ?: run {
                                // The legacy fallback is tried only when the spec uses 1 byte and
                                // INCARDIO is among the candidates. Otherwise this spec counts as
                                // unanswered.
                                val mayBeLegacyIncardio =
                                    currentSpec.sizeBytes == 1 && possibleTypes.contains(DeviceType.INCARDIO)
                                if (mayBeLegacyIncardio) {
                                    tryToBuildDeviceInfoUsingLegacyMode(engine.ioOperator.`interface`.isBluetooth())
                                } else {
                                    null
                                }
                            }

                    if (myInfo != null) {
                        val deviceInfo = myInfo.toDeviceInfo()
                        val stateSnapshot =
                            StateSnapshot(
                                Clock.System.now().toEpochMilliseconds(),
                                myInfo.batteryInfo,
                                myInfo.wifiConfig,
                                myInfo.wifiStatus,
                            )
                        // Returning from inside try still runs the finally block, so the engine is
                        // stopped before the info is used.
                        return InfoToBuildDevice(deviceInfo, stateSnapshot, currentSpec.sizeBytes)
                    }

                    if (!codecSpecIterator.hasNext()) break
                    currentSpec = codecSpecIterator.next()
                    // The running engine switches spec in place instead of being restarted.
                    engine.codecSpec = currentSpec
                }
            }
        } finally {
            logger.d { "finally - engine.stop()" }
            engine.stop()
        }
        // Reached after every spec went unanswered.
        return null
    }

    /**
     * Reached only when the coroutine was inactive or the engine failed to start.
     */
    logger.w {
        buildString {
            append("Couldn't start engine for device $interfaceInfo")
            if (engine.ioOperator.`interface`.isUsb()) {
                append(" Check if system has permission to open USB device.")
            }
        }
    }
    return null
}

/**
 * Network and Serial links map to fixed candidate sets. Virtual maps to every type. USB and
 * Bluetooth candidates are derived from the link's identifiers.
 */
fun getPossibleDeviceTypes(
    interfaceInfo: DeviceInterfaceInfo,
    deviceBtMacPatternProvider: DeviceBtMacPatternProvider,
): Set<DeviceType> =
    when (interfaceInfo) {
        is DeviceInterfaceInfo.Bluetooth ->
            deviceBtMacPatternProvider.getPossibleDeviceTypesFromBluetoothMac(interfaceInfo.remoteAddress)
        is DeviceInterfaceInfo.Network -> setOf(DeviceType.INCARDIO_V3, DeviceType.INMONITOR_20, DeviceType.BPSCAN_V2)
        is DeviceInterfaceInfo.Serial -> setOf(DeviceType.INCARDIO)
        is DeviceInterfaceInfo.Usb ->
            DeviceType.entries.filter { it.matchesVidPid(interfaceInfo.pid, interfaceInfo.vid) }.toSet()
        DeviceInterfaceInfo.Virtual -> DeviceType.all().toSet()
    }

/**
 * Sends three legacy requests at once and builds MyInfo only when all three return non-null
 * values.
 */
private suspend fun Interactor.tryToBuildDeviceInfoUsingLegacyMode(isBluetooth: Boolean): MyInfo? {
    logger.d { "Device may be an INCARDIO using an old firmware version. Trying to build MY_INFO with legacy mode" }
    val connectMsg: Message = if (isBluetooth) ConnectBt else ConnectUsb

    return coroutineScope {
        val protocolVersionDef = async { requestProtocolVersion(connectMsg) }
        val macAddressDef = async { requestMacAddress() }
        val fwVersionDef = async { LegacyFirmwareVersionFetcher(this@tryToBuildDeviceInfoUsingLegacyMode).fetch() }

        // The protocol-version request is awaited before the try block. Disconnect is sent in the
        // finally block once that await has returned, whether the other two succeed or throw.
        val protocolVersion = protocolVersionDef.await()
        try {
            val macAddress = macAddressDef.await()
            val fwVersion = fwVersionDef.await()
            if (protocolVersion != null && macAddress != null && fwVersion != null) {
                MyInfo(protocolVersion, fwVersion.hardwareByte, fwVersion.firmwareVersion, macAddress)
            } else {
                null
            }
        } finally {
            sendAndCheckAckOrNack(Disconnect)
        }
    }
}

internal fun validDevicesString(device: Device) = "<${device.deviceInfo.deviceType}:${device.`interface`}>"

/**
 * Two devices count as the same when both MAC and interface match, whatever their other fields
 * hold.
 */
private fun validDevicesAlreadyFound(
    devices: Map<Device, Instant>,
    device: Device,
) = devices.keys.any { dev ->
    dev.deviceInfo.macAddress == device.deviceInfo.macAddress &&
        dev.`interface` == device.`interface`
}

private fun aggregateIndefinitelyString(device: Device) = "<${device.deviceInfo.deviceType}:${device.`interface`}>"

/**
 * Destructuring takes the Device out of each DeviceAndTime entry, and the same MAC and interface
 * rule applies as above.
 */
private fun aggregateIndefinitelyAlreadyFound(
    list: List<DeviceAndTime>,
    macAndInterface: DeviceMacAndInterface,
) = list.any { (dev) ->
    dev.deviceInfo.macAddress == macAndInterface.mac &&
        dev.`interface` == macAndInterface.iface
}

/**
 * Maps a reported device type to its protocol and its concrete device class. Both when blocks
 * cover every DeviceType, so a new type needs a branch in each.
 */
internal object DeviceLocatorUtils {

    /**
     * UNKNOWN throws UnknownDeviceException, and AFTSCAN and BLUETOOTH_DONGLE throw
     * IllegalStateException. Through the second buildDevice, these types fail here before the null
     * branch is reached, and tryToBuildDevice turns that into a failure.
     */
    internal fun getProtocolForDevice(deviceInfo: DeviceInfo): Protocol =
        when (deviceInfo.deviceType) {
            DeviceType.UNKNOWN -> throw UnknownDeviceException("Failed to get protocol for an unknown device: ${deviceInfo.deviceType}")
            DeviceType.INCARDIO -> InCardioProtocol(2, 8)
            DeviceType.INCARDIO_V3 -> InPulseProtocolV2()
            DeviceType.AGILE -> InCardioProtocol(5, 3)
            DeviceType.INCARDIO_CS -> InCardioProtocol(2, 8)
            DeviceType.INMONITOR_20 -> InPulseProtocolV2()
            // All three flags turn on above firmware 11. For example, firmware 12 gives true for
            // each, while firmware 11 gives false.
            DeviceType.INMONITOR_BASIC -> MonitorBasicProtocol(
                4,
                deviceInfo.firmwareVersion > 11,
                deviceInfo.firmwareVersion > 11,
                deviceInfo.firmwareVersion > 11,
            )
            DeviceType.BPSCAN -> MonitorBasicProtocol()
            DeviceType.BPSCAN_V2,
            DeviceType.BPSCAN_S_V1,
            -> InPulseProtocolV2()
            DeviceType.AFTSCAN -> error("No protocol for AFTSCAN")
            DeviceType.BLUETOOTH_DONGLE -> error("No protocol for dongle")
            DeviceType.AGILE_V2 -> InPulseProtocolV2()
            DeviceType.HOLTER_V1 -> InPulseProtocolV2()
        }

    /**
     * Returns null, with a warning, for types that have no device class. Every other type gets its
     * own class, built from the same four arguments.
     */
    internal fun buildDevice(
        deviceInfo: DeviceInfo,
        stateSnapshot: StateSnapshot?,
        engine: CommunicationEngine,
        interfaceInfo: DeviceInterfaceInfo,
    ): Device? = when (deviceInfo.deviceType) {
        DeviceType.UNKNOWN,
        DeviceType.AFTSCAN,
        DeviceType.BLUETOOTH_DONGLE,
        -> null.also {
            logger.w { "Failed to build device of type ${deviceInfo.deviceType} using deviceInfo: $deviceInfo" }
        }

        DeviceType.INCARDIO -> InCardio(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.INCARDIO_V3 -> InCardioV3(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.AGILE -> Agile(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.INCARDIO_CS -> InCardioCs(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.INMONITOR_20 -> InMonitorV2(deviceInfo, stateSnapshot, engine, interfaceInfo)
        // The final flag uses a threshold of 10, unlike the protocol's 11, so firmware 11 gets
        // false protocol flags but true here.
        DeviceType.INMONITOR_BASIC -> InMonitorBasic(
            deviceInfo, stateSnapshot, engine, interfaceInfo,
            PpgCalibrationControlMode.fromFirmwareVersion(deviceInfo.firmwareVersion),
            deviceInfo.firmwareVersion > 10
        )
        DeviceType.BPSCAN -> BpScan(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.BPSCAN_V2 -> BpScanV2(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.BPSCAN_S_V1 -> BpScanSV1(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.AGILE_V2 -> AgileV2(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.HOLTER_V1 -> HolterV1(deviceInfo, stateSnapshot, engine, interfaceInfo)
    }

    /**
     * Chooses the protocol, wraps it with the ioOperator in a new engine, and builds the device.
     * The engine is not started here.
     */
    internal fun buildDevice(
        codecSpec: CodecSpec,
        deviceInfo: DeviceInfo,
        stateSnapshot: StateSnapshot?,
        ioOperator: IOOperator,
        interfaceInfo: DeviceInterfaceInfo,
        logConfiguration: LogConfiguration = LogConfiguration(true, true),
    ): Device? {
        val protocol = this.getProtocolForDevice(deviceInfo)
        val engine = ThreadedCommunicationEngine(protocol, ioOperator, codecSpec, logConfiguration)
        return this.buildDevice(deviceInfo, stateSnapshot, engine, interfaceInfo)
    }
}

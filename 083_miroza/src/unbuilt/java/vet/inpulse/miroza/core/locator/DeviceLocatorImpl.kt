/*
 * Finds devices by running transport scanners, keeping only the candidate interfaces that fit the
 * requested device types, and probing each candidate over the wire to build a Device.
 * locateDevices picks scanners by transport and hands each one a validator closure. It turns every
 * IOOperator they report into a Device through tryToBuildDevice, then merges the per-scanner
 * flows. tryToBuildDevice relies on collectInfoFromDevice, which starts a communication engine
 * with UnknownDeviceProtocol and sends GetInfo under each candidate packet-size spec in turn until
 * a MyInfo arrives. Bluetooth MAC patterns feed both the validator and the possible-type guess,
 * and the direct Bluetooth connect path reuses the same build step.
 */
package vet.inpulse.miroza.core.locator

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.bt_macs.DeviceBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.StaticEspressifBtMacPatternProvider
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.log.LogConfiguration
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.UnknownDeviceProtocol
import vet.inpulse.miroza.core.protocol.message.ConnectBt
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.shared.log.LoggerInterface

/**
 * Common implementation for all platforms of device locator.
 *
 * This implementation assumes that each platform may provide multiple scanners for different transports.
 * Each scanner may have its own set of scanning / monitoring strategies, but here we assume that they all conform
 * to the common interface [InterfaceScanner].
 */

class DeviceLocatorImpl(
    private val scanners: List<InterfaceScanner>,
    espressifBtMacPatternProvider: EspressifBtMacPatternProvider = StaticEspressifBtMacPatternProvider,
) : DeviceLocator {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    /**
     * Shared by the validator and getPossibleDeviceTypes, so both map a Bluetooth MAC to device
     * types the same way.
     */
    private val deviceBtMacPatternProvider: DeviceBtMacPatternProvider =
        DeviceBtMacPatternProvider(espressifBtMacPatternProvider)

    /**
     * Events from every scanner are merged into one flow before being grouped into the
     * per-interface issue map by combineToDeviceLocatorEvents.
     */
    private fun combineAllScannerIssues(): Flow<Map<IOOperator.Interface, Set<InterfaceScannerEvent>>> {
        return combineToDeviceLocatorEvents(scanners.map { it.events }.merge())
    }

    /**
     * Each read of this property builds a new merged flow over the scanners' events.
     */
    override val detectedIssues: Flow<Map<IOOperator.Interface, Set<InterfaceScannerEvent>>>
        get() = combineAllScannerIssues()

    /**
     * Builds the predicate that scanners use to accept or reject a candidate interface before any
     * connection is attempted; the accepted candidates are only a first guess and are filtered
     * again after the device is built.
     */
    private fun getValidator(
        typesToLocate: Set<DeviceType>,
    ): (DeviceInterfaceInfo) -> Boolean = { deviceInterfaceInfo ->
        when (deviceInterfaceInfo) {
            is DeviceInterfaceInfo.Bluetooth -> {
                // A null friendly name counts as not a dongle; the match ignores case, so a name
                // such as "BT Dongle" is rejected even when its MAC matches.
                val mightBeDongle = deviceInterfaceInfo.friendlyName?.contains("dongle", ignoreCase = true) ?: false
                val deviceTypeGuesses = deviceBtMacPatternProvider.getPossibleDeviceTypesFromBluetoothMac(
                    deviceInterfaceInfo.remoteAddress
                )

                // Example: MAC guesses {INCARDIO} and requested {INCARDIO, BPSCAN_V2} intersect in
                // INCARDIO, so macMatches is true; it is valid only if the name does not mention a
                // dongle.
                val macMatches = deviceTypeGuesses.intersect(typesToLocate).isNotEmpty()
                val valid = macMatches && !mightBeDongle

                logger.v { "macMatches: $macMatches, mightBeDongle: $mightBeDongle, valid: $valid" }

                valid
            }
            is DeviceInterfaceInfo.Usb -> {
                // A USB candidate passes when at least one requested type accepts its vid/pid
                // pair; an empty request set rejects every USB candidate.
                typesToLocate.any {
                    it.matchesVidPid(deviceInterfaceInfo.pid, deviceInterfaceInfo.vid)
                }
            }
            is DeviceInterfaceInfo.Network -> {
                // Network candidates already carry a device type in their info, so the check is a
                // plain membership test.
                typesToLocate.contains(deviceInterfaceInfo.deviceInfo.deviceType)
            }
            // Virtual interfaces are accepted for any request.
            DeviceInterfaceInfo.Virtual -> true
            is DeviceInterfaceInfo.Serial -> {
                // A serial port with either id missing is accepted without any type check, leaving
                // the decision to the post-build type filter in locateDevices.
                if (deviceInterfaceInfo.vid != null && deviceInterfaceInfo.pid != null) {
                    typesToLocate.any {
                        it.matchesVidPid(deviceInterfaceInfo.pid, deviceInterfaceInfo.vid)
                    }
                } else {
                    true
                }
            }
        }
    }

    override fun locateDevices(
        transports: List<IOOperator.Interface>,
        deviceTypes: List<DeviceType>,
    ): Flow<Device> {
        // A set is needed for the intersect and membership checks inside the validator.
        val typesToLocate: Set<DeviceType> = deviceTypes.toSet()

        val validator = getValidator(typesToLocate)

        // Scanners whose transport was not requested are never started. Candidates without
        // interface info, or whose build fails, are dropped silently by mapNotNull. The final
        // filter drops built devices whose reported type was not requested, such as blindly
        // accepted serial or virtual ones. merge interleaves devices from all transports in the
        // order they are found.
        return scanners.filter { scanner ->
            transports.contains(scanner.transport)
        }.map { scanner ->
            scanner.findDeviceCandidates(validator).mapNotNull { ioOperator ->
                //try to build device
                ioOperator.deviceInterfaceInfo?.let { info ->
                    tryToBuildDevice(ioOperator, info).getOrNull()
                }
            }.filter { device ->
                (device.toDeviceType()) in deviceTypes
            }
        }.merge()
    }

    /**
     * Tries to connect to a Bluetooth device using the provided [remoteAddress].
     */
    override suspend fun tryToConnectToBluetoothDevice(
        remoteAddress: RemoteAddress,
        operatorInterface: IOOperator.Interface
    ): Result<Device> {
        // Uses the first Bluetooth scanner bound to the given interface; other scanner kinds are
        // ignored even if their transport matches.
        val scanner = scanners
            .filterIsInstance<BluetoothScanner>()
            .firstOrNull { it.transport == operatorInterface }

        return if (scanner != null) {
            val ioOperator = scanner.getIOOperator(remoteAddress)
            if (ioOperator != null) {
                // No friendly name is known on this path, so the info carries null.
                val info = DeviceInterfaceInfo.Bluetooth(remoteAddress, null)
                tryToBuildDevice(ioOperator, info)
            } else {
                Result.failure(IllegalStateException("BT Scanner's operator not found for remote address $remoteAddress"))
            }
        } else {
            Result.failure(IllegalStateException("Bluetooth Scanner not found for $operatorInterface"))
        }
    }

    /**
     * Every outcome is wrapped in a Result. A missing MyInfo, a null build and any thrown
     * exception all become failures, so callers such as locateDevices can drop them with
     * getOrNull.
     */
    private suspend fun tryToBuildDevice(
        ioOperator: IOOperator,
        info: DeviceInterfaceInfo,
    ): Result<Device> {
        return try {
            logger.d { "trying to build device $info - on interface ${ioOperator.`interface`}" }

            //get device info
            val (deviceInfo, stateSnapshot, numBytesForPacketSize) = collectInfoFromDevice(ioOperator, info)
                ?: return Result.failure(IllegalStateException("Failed to get device info"))

            logger.d { "DeviceInfo from device: $deviceInfo   (using $numBytesForPacketSize bytes)" }

            // The codec spec is rebuilt from the packet-size byte count that actually got an
            // answer during probing.
            val codecSpec = CodecSpec(numBytesForPacketSize)
            val device = DeviceLocatorUtils.buildDevice(
                codecSpec = codecSpec,
                deviceInfo = deviceInfo,
                stateSnapshot = stateSnapshot,
                ioOperator = ioOperator,
                deviceInterfaceInfo = info,
            )

            logger.d { "device was built: $device" }

            if (device != null) {
                Result.success(device)
            } else {
                Result.failure(IllegalStateException("Failed to build device: device built is null!"))
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled caller is not turned into an ordinary
            // failure result.
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException("Failed to build device", e))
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
     * Detects message size and collects info about the device.
     */
    private suspend fun collectInfoFromDevice(
        ioOperator: IOOperator,
        interfaceInfo: DeviceInterfaceInfo,
        logConfiguration: LogConfiguration = LogConfiguration()
    ): InfoToBuildDevice? {

        logger.d { "getting device info" }

        /**
         * The possible types decide which packet sizes are tried, so an empty set here leaves
         * nothing to probe with.
         */
        val possibleDevices = getPossibleDeviceTypes(interfaceInfo)

        logger.d { "possible devices related to this interfaceInfo ($interfaceInfo):   $possibleDevices" }

        //gather all possible payload sizes
        val payloadSizes: MutableSet<Int?> = possibleDevices.mapTo(mutableSetOf()) { it.packetSizeBytes }

        //when some device type has no known packet size, also try 1 and 2 bytes
        if (payloadSizes.contains(null)) {
            // Example: possible types with sizes {2, null} become {2, null, 1}. The duplicate 2
            // collapses in the set, and insertion order means 2 is tried before 1.
            payloadSizes.addAll(listOf(1,2))
        }

        /**
         * The null placeholder is dropped here, leaving only concrete byte counts.
         */
        val codecSpecs = payloadSizes.mapNotNull { sizeBytes ->
            sizeBytes?.let { payloadSize ->
                val maxWriteSize = CodecSpec.calculateMaxPacketSize(payloadSize)
                // Receive size is capped at 1000 while the write size keeps the computed maximum.
                val maxReceiveSize = CodecSpec.calculateMaxPacketSize(payloadSize).coerceAtMost(1000L)

                CodecSpec(payloadSize, maxWriteSize, maxReceiveSize)
            }
        }

        logger.d { "Trying to build MyInfo using these specs: $codecSpecs" }

        val codecSpecIterator = codecSpecs.iterator()
        /**
         * The first spec is the one the engine starts with; later specs are swapped in place on
         * the running engine.
         */
        var currentSpec = codecSpecIterator.next()

        val protocol = UnknownDeviceProtocol

        val engine = ThreadedCommunicationEngine(
            protocol = protocol,
            codecSpec = currentSpec,
            ioOperator = ioOperator,
            logConfiguration = logConfiguration,
        )

        /**
         * Start is skipped if the caller is already cancelled. The engine runs in a scope with its
         * own fresh Job, so it is not tied to the caller's job and is stopped explicitly in the
         * finally block instead.
         */
        val engineStarted = coroutineContext.isActive &&
            engine.start(CoroutineScope(coroutineContext + Job()))
        if (!engineStarted) {
            logger.w {
                buildString {
                    append("Couldn't start engine for device $interfaceInfo")
                    // For USB interfaces the warning adds a hint about the permission to open the
                    // device.
                    if (engine.ioOperator.`interface`.isUsb) {
                        append(" Check if system has permission to open USB device.")
                    }
                }
            }
            // A null result makes tryToBuildDevice report "Failed to get device info".
            return null
        }

        /**
         * The finally block stops the engine whether probing succeeds, runs out of specs, throws
         * or is cancelled.
         */
        try {
            val interactor = Interactor(engine)

            while (true) {
                // Cancellation is checked once per spec, before each GetInfo round.
                coroutineContext.ensureActive()

                logger.d { "sending getInfo" }

                val getInfoTimeBetweenRetries = 1_000L
                val numAttempts = 2L

                // Each spec gets up to two GetInfo attempts one second apart, and only a packet
                // carrying MyInfo counts as an answer.
                val myInfoResult = interactor.sendAndWaitForResponse(
                    GetInfo,
                    { it.message is MyInfo },
                    numAttempts,
                    getInfoTimeBetweenRetries,
                ).map { packet ->
                    packet.message as MyInfo
                }

                val myInfo: MyInfo? = if (myInfoResult.isSuccess) {
                    myInfoResult.getOrThrow().apply {
                        logger.d { "Did device answer GET_INFO message? $this" }
                    }
                } else {

                    //maybe the device is an INCARDIO using an old firmware version, and so its message size is 1 byte,
                    //so we can try to return the info using the legacy mode.
                    val mayBeLegacyIncardio = currentSpec.sizeBytes == 1 && possibleDevices.contains(DeviceType.INCARDIO)

                    // The legacy handshake is tried only while the 1-byte spec is active and
                    // INCARDIO is among the possible types; otherwise this spec simply yields no
                    // info.
                    if (mayBeLegacyIncardio) {
                        val isBluetooth = engine.ioOperator.`interface`.isBluetooth
                        interactor.tryToBuildDeviceInfoUsingLegacyMode(isBluetooth)
                    } else {
                        null
                    }
                }

                if (myInfo != null) {
                    // The snapshot timestamp is taken when the answer is accepted, and the byte
                    // count recorded is that of the spec that produced it.
                    return InfoToBuildDevice(
                        deviceInfo = myInfo.toDeviceInfo(),
                        numBytesForPacketSize = currentSpec.sizeBytes,
                        stateSnapshot = StateSnapshot(
                            snapshotTimestamp = Clock.System.now().toEpochMilliseconds(),
                            batteryInfo = myInfo.batteryInfo,
                            wifiConfig = myInfo.wifiConfig,
                            wifiStatus = myInfo.wifiStatus
                        )
                    )
                }

                //no answer with this spec: switch the engine to the next one, if any
                if (!codecSpecIterator.hasNext()) {
                    // Every spec has been tried without an answer.
                    break
                }
                currentSpec = codecSpecIterator.next()
                // The spec is switched on the running engine rather than restarting it.
                engine.codecSpec = currentSpec
            }

            return null
        } finally {
            logger.d { "finally - engine.stop()" }
            engine.stop()
        }
    }

    /**
     * Returns a set of possible device types based on the provided interface info.
     */
    fun getPossibleDeviceTypes(interfaceInfo: DeviceInterfaceInfo): Set<DeviceType> =
        when (interfaceInfo) {
            is DeviceInterfaceInfo.Bluetooth ->
                deviceBtMacPatternProvider.getPossibleDeviceTypesFromBluetoothMac(interfaceInfo.remoteAddress)
            is DeviceInterfaceInfo.Usb -> {
                // USB ids may match no type at all, which gives an empty set.
                DeviceType.entries.filter {
                    it.matchesVidPid(interfaceInfo.pid, interfaceInfo.vid)
                }.toSet()
            }

            is DeviceInterfaceInfo.Serial ->
                setOf(DeviceType.INCARDIO)

            is DeviceInterfaceInfo.Network -> {
                // Network interfaces are assumed to be one of these three types, whatever their
                // actual identity.
                setOf(
                    DeviceType.INCARDIO_V3,
                    DeviceType.INMONITOR_20,
                    DeviceType.BPSCAN_V2,
                )
            }

            DeviceInterfaceInfo.Virtual -> {
                // Virtual interfaces may be any type, so every type's packet size gets probed.
                DeviceType.all().toSet()
            }
        }

    /**
     * Tries to build [MyInfo] using the "legacy" mode, for devices (like INCARDIO) that uses an old firmware version.
     */
    private suspend fun Interactor.tryToBuildDeviceInfoUsingLegacyMode(
        isBluetooth: Boolean,
    ): MyInfo? {
        logger.d { "Device may be an INCARDIO using an old firmware version. Trying to build MY_INFO with legacy mode" }
        // The legacy handshake answers a transport-specific connect message, chosen by whether the
        // interface is Bluetooth, instead of GetInfo.
        val connectOperation: Message = if (isBluetooth) ConnectBt else ConnectUsb
        // Uses the same two attempts one second apart; a failed send or a reply that is not MyInfo
        // yields null.
        return coroutineScope {
            sendAndWaitForResponse(connectOperation, { it.message is MyInfo }, 2L, 1_000L)
                .getOrNull()?.message as? MyInfo
        }
    }
}

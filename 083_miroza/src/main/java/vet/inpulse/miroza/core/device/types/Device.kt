package vet.inpulse.miroza.core.device.types

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.DeviceLocatorUtils
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vet.inpulse.miroza.core.io.engine.ChannelStatistics
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.engine.CommunicationInterceptor
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.io.interactor.LatencyStatistics
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

/*
Rebuilds this device on a new engine using the given Bluetooth operator, or returns null if that isn't possible.
 */
fun Device.toBluetoothDeviceOrNull(op: IOOperator): Device? {
    // Each check returns null rather than throwing, so callers can fall back when the operator,
    // device type or engine doesn't fit.
    if (!op.`interface`.isBluetooth()) return null
    if (!hasBluetooth()) return null
    val currentEngine = engine as? ThreadedCommunicationEngine ?: return null
    // The protocol, codec and log settings carry over from the current engine; only the operator
    // changes.
    val newEngine = ThreadedCommunicationEngine(currentEngine.protocol, op, currentEngine.codecSpec, currentEngine.logConfiguration)
    val newDeviceInterfaceInfo = DeviceInterfaceInfo.Bluetooth(RemoteAddress(deviceInfo.macAddress), deviceInfo.friendlyName)
    return DeviceLocatorUtils.buildDevice(deviceInfo, stateSnapshot, newEngine, newDeviceInterfaceInfo)
}

/**
 * Agile, AgileV2 and InCardioCs report no Bluetooth; every other type is assumed to have it.
 */
fun Device.hasBluetooth(): Boolean {
    return when (this) {
        is Agile -> false
        is AgileV2 -> false
        is InCardioCs -> false
        else -> true
    }
}

/**
 * [Device] The base class for all devices.
 *
 * A [Device] is representing one single piece of hardware that is identified by one [interfaceInfo].
 *
 * The device class makes use of the [CommunicationEngine] implementation and of the [Interactor] implementation
 * relating to this device.
 * The Device class itself does not offer specific functionality of any type of device. But it will open and
 * close connections. Use the interactor property to gain access to the actual functionality.
 *
 * @param deviceInfo identifying information about the Device
 * @param stateSnapshot state of the device from the last known update.
 * @property engine the communication engine used for all I/O actions communicating with the device
 * @property connectionStatus Current state of the device connection
 * @property `interface` exposes the I/O interface of the engine
 * @property interactor the [Interactor] implementation used to communicate with the device.
 */
sealed class Device(
    val deviceInfo: DeviceInfo,
    val stateSnapshot: StateSnapshot?,
    internal val engine: CommunicationEngine,
    val interfaceInfo: DeviceInterfaceInfo,
) {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    internal abstract val interactor: Interactor

    /**
     * A StateFlow containing connection status of the devices' communication interface
     * This will always return the current state of the devices communication interface.
     */
    val connectionStatus: StateFlow<ChannelStatus> = engine.channelStatus

    /**
     * Exposes the I/O interface of the underlying [CommunicationEngine].
     *
     * @return the I/O interface of the engine
     */
    val `interface`: IOOperator.Interface
        get() = engine.ioInterface

    /**
     * Non-null exactly while a connection set up by connect() is live; disconnect() uses it as its
     * guard.
     */
    protected var connectionScope: CoroutineScope? = null
    protected abstract suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean

    /**
     * Gives access to the statistics of the underlying engine, or an empty flow if the engine provides none.
     */
    fun connectionStatistics(): Flow<ChannelStatistics> =
        (engine as? ThreadedCommunicationEngine)?.channelStatisticsStream ?: emptyFlow()

    /**
     * Provides a [StateFlow] of the latency statistics of the communication with the device.
     */
    fun latencyStatistics(): StateFlow<LatencyStatistics> = interactor.latencyStatistics

    /**
     * ## `connect()`
     * Connects to the device, using the internal [CommunicationEngine] closely coupled with this Device.
     *
     * Any previous connection is disconnected first. If the engine is still running afterwards, nothing else is done.
     * Otherwise the engine is started in a new [CoroutineScope], the [connectionStatus] is watched to disconnect on
     * connection loss, and the device specific [executeConnectionProcess] is run.
     *
     * @return true if the connection is active, false if not.
     */
    suspend fun connect(): Boolean {
        logger.d { "connecting to $this." }
        // Tears down any previous scope and engine first, so repeated connect() calls never leave
        // two watchers on the same engine.
        disconnect()

        // After disconnect(), a running engine means it was started without going through
        // connect(); it is reported as connected and no new scope is created.
        if (engine.isRunning()) {
            return true
        }

        // Hook to channel
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // A false result leaves the freshly created scope unreferenced and not cancelled; nothing
        // is launched in it.
        val scopeStarted = engine.start(scope)
        if (!scopeStarted) {
            return false
        }
        // Stored only after a successful start; if start fails, connectionScope stays null and a
        // later disconnect() is a no-op.
        connectionScope = scope

        // Hook to status changes
        scope.launch {
            try {
                // Reacts only to Disconnected or Error, so any loss of the channel tears down the
                // whole connection rather than leaving a stopped engine with a live scope.
                connectionStatus
                    .filter { it == ChannelStatus.Disconnected || it is ChannelStatus.Error }
                    .collect {
                        // On unintended connection loss, disconnect.
                        // Will not recurse any further as connectionScope will be null.
                        disconnect()
                    }
            } catch (t: Throwable) {
                // Ensure clean-up is performed in every case
                withContext(NonCancellable) {
                    // Errors and cancellation of the watcher also disconnect before the throwable
                    // is rethrown, so failures are not swallowed.
                    disconnect()
                }
                throw t
            }
            // Always try to disconnect on this end
            withContext(NonCancellable) {
                // Reached if the status flow ever completes; NonCancellable lets the clean-up run
                // even though this coroutine is about to end.
                disconnect()
            }
        }

        // Clean up once the connection scope gets cancelled,
        // then execute the device setup in the connection scope's context
        return scope.run {
            launch {
                try {
                    // Suspends until the connection scope is cancelled from outside; the resulting
                    // CancellationException triggers disconnect() so the engine is stopped either
                    // way.
                    awaitCancellation()
                } catch (t: Throwable) {
                    // Perform clean-up to ensure proper cancellation
                    withContext(NonCancellable) {
                        disconnect()
                    }
                    throw t
                }
            }
            // Runs the device setup within the connection scope's context, so cancelling that
            // scope also cancels the setup; its Boolean result becomes the return value of
            // connect().
            withContext(coroutineContext) {
                executeConnectionProcess(scope)
            }
        }
    }

    /**
     * ## `disconnect()`
     * Disconnects the device, by terminating the [CommunicationEngine] and its [CoroutineScope].
     *
     * The [CommunicationEngine] will always be stopped, even if exceptions are thrown by the subclassing device.
     */
    suspend fun disconnect() {
        val scope = connectionScope ?: return
        // Cleared before any suspension so that re-entrant calls from the status watcher or the
        // cancellation handler return early instead of stopping the engine twice.
        connectionScope = null
        logger.d { "disconnecting from $this" }
        try {
            if (engine.isRunning()) {
                logger.d { "engine is running, calling executeBeforeDisconnect()" }
                executeBeforeDisconnect()
            }
        } finally {
            // Runs even when executeBeforeDisconnect throws, so the engine is always stopped; the
            // scope is only cancelled after the hook and stop succeed.
            engine.stop()
        }

        // Cancelling the scope also ends the status watcher and the cancellation waiter; their
        // clean-up calls find connectionScope already null and return at once, so joining here
        // cannot deadlock on a second disconnect.
        scope.coroutineContext.job.cancelAndJoin()
        logger.d { "finished disconnect() process" }
    }

    /**
     * Optional hook, called before the engine is stopped while it is still running.
     */
    protected open suspend fun executeBeforeDisconnect() {}

    /**
     * Stop any capture.
     */
    abstract suspend fun stopAcquisition()

    /**
     * Add an interceptor to see packets that are sent to the device or sent from the device.
     *
     * @param communicationInterceptor The interceptor to add
     */
    fun addInterceptor(communicationInterceptor: CommunicationInterceptor) =
        engine.addInterceptor(communicationInterceptor)

    /**
     * Remove an interceptor to see packets that are sent to the device or sent from the device.
     *
     * @param communicationInterceptor The interceptor to remove
     */
    fun removeInterceptor(communicationInterceptor: CommunicationInterceptor) =
        engine.removeInterceptor(communicationInterceptor)

}

fun DeviceType.hasBluetooth(): Boolean {
    // The when has no else branch, so adding a DeviceType fails to compile until it is listed
    // here.
    return when (this) {
        DeviceType.INCARDIO,
        DeviceType.INCARDIO_V3,
        DeviceType.INMONITOR_20,
        DeviceType.INMONITOR_BASIC,
        DeviceType.BPSCAN,
        DeviceType.BPSCAN_V2,
        DeviceType.HOLTER_V1 -> true

        DeviceType.BLUETOOTH_DONGLE,
        DeviceType.UNKNOWN,
        DeviceType.AGILE,
        DeviceType.AGILE_V2,
        DeviceType.INCARDIO_CS,
        DeviceType.BPSCAN_S_V1,
        DeviceType.AFTSCAN -> false
    }
}


/**
 * Devices that report Bluetooth here list both native and dongle Bluetooth; an empty set means no
 * interface is supported.
 */
fun DeviceType.supportedInterfaces(): Set<IOOperator.Interface> {
    return when (this) {
        DeviceType.INCARDIO -> setOf(
            IOOperator.Interface.BLUETOOTH_NATIVE,
            IOOperator.Interface.BLUETOOTH_DONGLE,
            IOOperator.Interface.USB_HID,
            IOOperator.Interface.USB_SERIAL
        )

        DeviceType.INCARDIO_V3,
        DeviceType.INMONITOR_20,
        DeviceType.BPSCAN_V2 ->
            setOf(
                IOOperator.Interface.BLUETOOTH_NATIVE,
                IOOperator.Interface.BLUETOOTH_DONGLE,
                IOOperator.Interface.SOCKET_TCP,
                IOOperator.Interface.USB_HID
            )

        DeviceType.INMONITOR_BASIC,
        DeviceType.BPSCAN,
        DeviceType.HOLTER_V1
        -> setOf(
            IOOperator.Interface.BLUETOOTH_NATIVE,
            IOOperator.Interface.BLUETOOTH_DONGLE,
            IOOperator.Interface.USB_HID
        )

        DeviceType.BLUETOOTH_DONGLE,
        DeviceType.UNKNOWN,
        DeviceType.AFTSCAN
        -> setOf()

        DeviceType.AGILE,
        DeviceType.AGILE_V2,
        DeviceType.INCARDIO_CS,
        DeviceType.BPSCAN_S_V1
        -> setOf(
            IOOperator.Interface.USB_HID
        )
    }
}

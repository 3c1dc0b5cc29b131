/*
 * Runs one acquisition session on a connected device, holding its modules, connection status flows
 * and a coroutine scope. At construction a supervisor coroutine starts watching the device's
 * connection status and calls stopAcquisition on disconnect or error. Blocks started through
 * launchWhileConnected share that scope, so stopping ends them too. Stream savers are attached to
 * the device as interceptors and tracked so stopping can detach and close them.
 */
package vet.inpulse.core.acquisition

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okio.Sink
import okio.blackholeSink
import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.UtilityFrequencyChangeable
import vet.inpulse.core.models.model.DeviceConnectionMetadata
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.util.CommunicationStreamSaver
import vet.inpulse.shared.log.LoggerInterface

class AcquisitionController internal constructor(
    private val device: Device,
    val scope: CoroutineScope,
    val modules: List<AcquisitionControllerModule>,
    val connectionStatus: StateFlow<ChannelStatus>,
    val connectionStatistics: StateFlow<DeviceConnectionStatistics>,
) {

    internal val logger: LoggerInterface = acquisitionLogModule.getLogger(this::class)
    val deviceInfo: DeviceInfo = device.deviceInfo
    /**
     * Computed once, when the controller is built, using the clock's time at that moment.
     */
    val deviceConnectionMetadata: DeviceConnectionMetadata = device.extractMetadata(Clock.System.now())

    // Stops the acquisition as soon as the device reports a disconnection or an error
    private val connectionSupervisorJob = scope.launch {
        try {
            // Passes only Disconnected and any Error status; all other statuses are ignored.
            device.connectionStatus.filter { it == ChannelStatus.Disconnected || it is ChannelStatus.Error }.collect {
                logger.d { "Device disconnected: $it" }
                stopAcquisition()
            }
        } finally {
            logger.d { "Connection supervisor was finished" }
        }
    }

    /**
     * The initial value is written straight to the backing field, so modules are not told about
     * it; only later assignments reach them.
     */
    var utilityFrequency: UtilityFrequency = UtilityFrequency._60Hz
        set(value) {
            field = value
            // Every module implementing UtilityFrequencyChangeable gets the new value, in list
            // order.
            modules.filterIsInstance<UtilityFrequencyChangeable>().forEach {
                it.changeUtilityFrequency(value)
            }
        }

    private val interceptors = mutableListOf<CommunicationStreamSaver>()

    suspend fun stopAcquisition() {
        // Each saver is removed from the device before it is closed.
        interceptors.forEach {
            device.removeInterceptor(it)
            it.close()
        }
        connectionSupervisorJob.cancel()
        device.stopAcquisition()
        device.disconnect()
        logger.d { "scope.coroutineContext.job.cancelAndJoin()" }
        // Cancels the whole scope, including the supervisor and every launchWhileConnected block,
        // and suspends until they finish.
        scope.coroutineContext.job.cancelAndJoin()
        logger.d { "Acquisition was stopped" }
    }

    fun launchWhileConnected(
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        block: suspend CoroutineScope.(AcquisitionController) -> Unit
    ) {
        // The block receives this controller and ends when the scope is cancelled.
        scope.launch(dispatcher) {
            block(this@AcquisitionController)
        }
    }

    fun startSavingStreamToSink(
        type: MessageType,
        received: Sink,
        sent: Sink = blackholeSink()
    ) {
        // The default sent sink discards all data written to it.
        CommunicationStreamSaver(received, sent, true, setOf(type), false, emptySet()).let {
            device.addInterceptor(it)
            interceptors.add(it)
        }
    }
}

package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.WifiConfiguration
import vet.inpulse.miroza.core.device.data.WifiConnectResult
import vet.inpulse.miroza.core.device.data.WifiConnectionInfo
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.device.data.WifiStatus
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.Ack

import vet.inpulse.miroza.core.protocol.message.WifiConfigurationMessage
import vet.inpulse.miroza.core.protocol.message.WifiConnect
import vet.inpulse.miroza.core.protocol.message.WifiDisconnect
import vet.inpulse.miroza.core.protocol.message.WifiGetConfiguration
import vet.inpulse.miroza.core.protocol.message.WifiGetStatus
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage
import vet.inpulse.miroza.core.protocol.message.WifiStartScan
import vet.inpulse.miroza.core.protocol.message.WifiStatusMessage
import vet.inpulse.shared.log.LoggerInterface

class WifiModuleImpl(private val interactor: Interactor) : WifiModule {

    internal val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)
    private val _events = MutableSharedFlow<WifiEvent>()
    override fun wifiEvents(): Flow<WifiEvent> = _events

    override suspend fun initialize(scope: CoroutineScope) {
        scope.launch {
            // The epoch is read once, when the collector starts. After the engine moves to a new
            // epoch, no more events are emitted until initialize is called again.
            val epoch = interactor.engine.currentEpoch

            interactor.engine.incomingMessageStream
                // Stop (with completing the flow) as soon as a stop is requested by the engine
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                // Only handle Wifi messages from the current epoch
                .filter {
                    (it.epoch == epoch) && // is the message from the current epoch?
                            (it.message is WifiEventMessage) // is message a WifiEvent message?
                }
                // Drop epoch info in Message wrapper
                .map { it.message as WifiEventMessage }
                .map { it.event }
                .collect {
                    logger.d { "Collected new WifiEvent: $it" }
                    // The shared flow has no replay or buffer, so emit suspends until every
                    // subscriber has taken the event, and events sent while nobody is subscribed
                    // are lost.
                    _events.emit(it)
                }
        }
    }


    /**
     * Request a Wi-Fi network scan and return a list of access points.
     *
     * Once the device acknowledged the scan request, the scan results of the same epoch are
     * collected until the device reports the scan as finished.
     */
    override suspend fun scanWifiNetworks(): Result<List<AccessPoint>> = try {
        val (result, epoch) = interactor.sendAndCheckAckOrNackWithEpoch(
            WifiStartScan,
            timeoutMillis = 3_000
        ).getOrThrow()
        // A Nack is a valid reply, not an error, so it is turned into a failure here rather than
        // thrown.
        if (result is Ack) {
            // Matching on the epoch from the acknowledged request keeps results from an earlier
            // connection out of this scan. There is no timeout here, so if no finished message
            // arrives the call waits until the engine signals a stop.
            val networks = interactor.engine.incomingMessageStream
                // Stop (with completing the flow) as soon as a stop is requested by the engine
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                // Only handle scan result events in the epoch of the scan request
                .filter {
                    (it.epoch == epoch) && // is the message from the current epoch?
                            (it.message is WifiEventMessage) // is message a WifiEvent message?
                }
                // Map from Message wrapper with epoch to pure message
                .map { it.message as WifiEventMessage }
                // Complete once the device reports the scan as finished
                .takeWhile { isNotScanFinished(it) }
                .transform {
                    // Any other event received during the scan is dropped; only the access points
                    // found go into the list.
                    collectAccessPoints(flowOf(it), this@WifiModuleImpl)
                }.toList()
            Result.success(networks)
        } else {
            Result.failure(IllegalStateException("Wont scan"))
        }
    } catch (ex: Throwable) {
        Result.failure(ex)
    }

    /**
     * Send the wifi credentials to the device and configure it to connect to the given network
     */
    override suspend fun configureWifiNetwork(connectionInfo: WifiConnectionInfo): Result<Boolean> =
        interactor.sendAndCheckAckOrNack(
            WifiConnect(connectionInfo)
        )

    override suspend fun wifiDisconnect(): Result<Boolean> = interactor.sendAndCheckAckOrNack(
        WifiDisconnect
    )


    /**
     * A timeout takes priority: when it expires, TIMEOUT is returned even if some disconnects were
     * already counted.
     */
    override suspend fun waitForWifiConnection(
        timeoutMillis: Long,
        maxDisconnects: Int
    ): WifiConnectResult = withTimeoutOrNull(timeoutMillis) {
        // The counter lives inside the timeout block, so each call starts counting from zero.
        var numberOfDisconnects = 0
        // Get the epoch at the time of the call
        val epoch = interactor.engine.currentEpoch
        interactor.engine.incomingMessageStream
            // Stop (with completing the flow) as soon as a stop is requested by the engine
            .whileStopNotSignaled(interactor.engine.onStopSignal)
            // Select only Wifi events in current epoch (at execution time)
            .filter {
                (it.epoch == epoch) && // is the message from the current epoch?
                        (it.message is WifiEventMessage) // is message a WifiEvent message?
            }
            // Drop epoch info in Message wrapper
            .map { it.message as WifiEventMessage }
            .map { it.event }
            // Evaluate all incoming WiFi-Event messages until we successfully connect to a network or
            // reach the dis-connection limit
            .takeWhile {
                when (it) {
                    is WifiEvent.Disconnected -> {
                        numberOfDisconnects++
                        logger.d { "Wifi disconnected ($numberOfDisconnects of $maxDisconnects)" }
                        // The limit is checked after incrementing, so maxDisconnects = 3 ends
                        // the wait on the third Disconnected event; a value of 0 or 1 ends it
                        // on the first one.
                        numberOfDisconnects < maxDisconnects
                    }
                    else -> true
                }
            }
            // Keep only the events which report an IPv4 address
            .filterIsInstance<WifiEvent.GotIpv4>()
            // Get the first event after previous filter (connected event)
            .firstOrNull()?.let {
                // Reached only when a GotIpv4 event arrives before the disconnect limit; if the
                // stream ends first, because of the limit or a stop signal, the result is the
                // disconnect failure, not a timeout.
                WifiConnectResult.Success(it.info)
            } ?: WifiConnectResult.Failed(WifiConnectResult.Failed.Reason.EXCEEDED_NUMBER_OF_DISCONNECT_EVENTS)
        // Timeout without connect event
    } ?: WifiConnectResult.Failed(WifiConnectResult.Failed.Reason.TIMEOUT)


    /**
     * With retries = 1 and a 1 s timeout per attempt, a device that never replies makes this take
     * about 1 to 2 s, depending on how the interactor counts retries.
     */
    override suspend fun getCurrentWifiStatus(): Result<WifiStatus> =
        interactor.sendAndWaitForResponseOf<WifiStatusMessage>(
            message = WifiGetStatus,
            retries = 1,
            timeoutMillis = 1_000
        ).map {
            it.status
        }

    override suspend fun getCurrentWifiConfiguration(): Result<WifiConfiguration> =
        interactor.sendAndWaitForResponseOf<WifiConfigurationMessage>(
            message = WifiGetConfiguration,
            retries = 1,
            timeoutMillis = 1_000
        ).map {
            it.configuration
        }

}

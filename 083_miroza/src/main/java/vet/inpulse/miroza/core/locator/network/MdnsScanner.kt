/*
 * Discovers devices on the local network over mDNS, returned as a cold flow of scan results. Each
 * collection opens its own socket and runs three coroutines side by side: one re-sends a query
 * every second, one turns incoming replies into devices, and one cancels both once queryDurationMs
 * has passed. A reply becomes a ScanResult.Complete only if it has an SRV answer, decodable device
 * info, and passes the caller's validate predicate. The socket is closed when the window ends or
 * the collector stops.
 */
package vet.inpulse.miroza.core.locator.network

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlin.time.Clock
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.socket.SocketOperator
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.DeviceLocatorUtils
import vet.inpulse.miroza.core.locator.InterfaceScanner
import vet.inpulse.miroza.core.locator.InterfaceScannerEvent
import vet.inpulse.miroza.core.locator.ScanResult
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.mdns.MdnsDefs
import vet.inpulse.miroza.core.mdns.MdnsSocket
import vet.inpulse.miroza.core.mdns.SrvRecord
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.shared.log.LoggerInterface

/**
 * queryDurationMs sets how long each collection of findDeviceCandidates queries and listens before
 * the flow completes.
 */
class MdnsScanner(internal val queryDurationMs: Long = 3_000L) : InterfaceScanner {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)
    override val transport: IOOperator.Interface = IOOperator.Interface.SOCKET_TCP
    override val events: SharedFlow<InterfaceScannerEvent> = MutableSharedFlow<InterfaceScannerEvent>()

    override fun findDeviceCandidates(validate: (deviceInterfaceInfo: DeviceInterfaceInfo) -> Boolean): Flow<ScanResult> = channelFlow {
        val mdnsSocket = MdnsSocket(0)
        // If the socket cannot be opened, the flow completes without emitting anything.
        if (!mdnsSocket.open()) {
            return@channelFlow
        }
        try {
            val mdnsQuery = MdnsDefs.getDefaultQueryMessage(listOf("_inpulse", "_tcp", "local"))
            val receiveJob = launch {
                mdnsSocket.receiveMessage().collect { (message, from) ->
                    val possibleVetTrackers = message.answers.filter { it is SrvRecord }.map { it as SrvRecord }
                    if (possibleVetTrackers.isEmpty()) {
                        return@collect
                    }
                    val deviceInfo = MdnsDefs.getDeviceInfo(message) ?: return@collect
                    val deviceInterfaceInfo = DeviceInterfaceInfo.Network(deviceInfo)
                    if (!validate(deviceInterfaceInfo)) {
                        return@collect
                    }
                    // When a reply has several SRV answers, only the first one's port is used. The
                    // host comes from the reply's sender address, not from the SRV target.
                    val srv = possibleVetTrackers.first()
                    val stateSnapshot = StateSnapshot(
                        timeMillis = Clock.System.now().toEpochMilliseconds(),
                        batteryInfo = deviceInfo.batteryLevel?.let { BatteryInfo.Normal(0, it) },
                        wifiConfiguration = null,
                        wifiStatus = null,
                    )
                    // The port mask keeps the low 16 bits, so a value stored as a signed 16-bit -1
                    // becomes 65535. A null result from buildDevice drops the reply.
                    val device = DeviceLocatorUtils.buildDevice(
                        codecSpec = CodecSpec(sizeBytes = 2),
                        deviceInfo = deviceInfo,
                        stateSnapshot = stateSnapshot,
                        ioOperator = SocketOperator(address = from.address, port = srv.port.toInt() and 0xFFFF),
                        interfaceInfo = deviceInterfaceInfo,
                    ) ?: return@collect
                    send(ScanResult.Complete(device))
                }
            }
            val broadcastJob = launch {
                while (isActive) {
                    // With the default 3000 ms window and a 1000 ms pause, about three queries go
                    // out per scan.
                    mdnsSocket.broadcastMessage(mdnsQuery)
                    delay(1_000L)
                }
            }
            // Stops querying and listening once the query window has elapsed
            val scanJob = launch {
                delay(queryDurationMs)
                broadcastJob.cancel()
                receiveJob.cancel()
            }
            // This returns only after scanJob has cancelled the other two jobs, or after the
            // collector's cancellation has reached all three.
            joinAll(broadcastJob, receiveJob, scanJob)
        } finally {
            // The socket is closed on every exit path, including cancellation and errors.
            mdnsSocket.close()
        }
    }
}

/*
 * Joins the mDNS multicast group on every interface that NetworkInterfaceUtils reports as valid
 * IPv4, all through one MulticastSocket. A coroutine then reads datagrams, turns each into a DNS
 * message and emits it with the sender's address to a shared flow. open must run first: until
 * then, and again after close, the socket reference is null and the send calls do nothing. close
 * cancels the receive coroutine and then closes the socket, which ends a receive that is still
 * blocked.
 */
package vet.inpulse.miroza.core.mdns

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okio.Buffer

import kotlin.text.toHexString

import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.network.NetworkInterfaceUtils

class MdnsSocket(
    val port: Int = 5353,
    replay: Int = 1,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val logger = mirozaLogModule.getLogger(this::class)

    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Set once open has started the receive loop; open checks it to refuse a second start.
     */
    private var receiveJob: Job? by atomic<Job?>(null)

    // TODO: multiple sockets for different transport interfaces (e.g. Wi-Fi, Ethernet, etc.)
    private data class SocketAndInterfaces(val socket: MulticastSocket, val ifaces: List<NetworkInterface>)

    /**
     * Pairs the socket with the interfaces it joined, which broadcastMessage needs to send once
     * per interface; null makes every send a no-op.
     */
    private var socket: SocketAndInterfaces? by atomic<SocketAndInterfaces?>(null)

    /**
     * Holds the last `replay` messages for late subscribers; with the default suspend-on-overflow
     * setting, emit can hold up the receive loop while a subscriber lags behind.
     */
    private val receivedMessages = MutableSharedFlow<MdnsMessage>(replay = replay)

    fun broadcastMessage(message: DnsMessage) {
        socket?.apply {
            ifaces.forEach { iface ->
                this.socket.networkInterface = iface
                this.socket.sendDnsMessage(message, MDNS_ADDRESS)
            }
        }
    }

    fun sendMessageTo(message: DnsMessage, to: InetSocketAddress) {
        socket?.socket?.sendDnsMessage(message, to)
    }

    fun receiveMessage(): SharedFlow<MdnsMessage> = receivedMessages

    /**
     * Returns true only when this call created the socket and started the loop; it returns false
     * if already started or if any step throws.
     */
    fun open(): Boolean {
        // Already opened
        if (receiveJob != null) return false

        return try {
            val ifaces = NetworkInterfaceUtils.getValidIPv4Interfaces()
            // Binding the wildcard address on the port lets the one socket receive group traffic
            // arriving on any of the joined interfaces.
            val socket = MulticastSocket(InetSocketAddress(null as Inet4Address?, port)).apply {
                ifaces.forEach { iface ->
                    joinGroup(MDNS_ADDRESS, iface)
                }
            }

            logger.d { "Opened socket at ${socket.localSocketAddress}." }

            this.socket = SocketAndInterfaces(socket, ifaces)
            Job().also {
                receiveJob = receiveMessages(it, socket)
            }

            true
        } catch (e: Exception) {
            logger.e(e) { "Could not open MulticastSockets" }
            false
        }
    }

    private fun receiveMessages(
        parentJob: Job,
        socket: MulticastSocket,
    ) = scope.launch(parentJob) {
        // use closes the socket whenever the loop ends, including by cancellation.
        socket.use { s ->
            val receiveBuffer = ByteArray(2048)
            while (isActive) {
                try {
                    val (message, from) = s.receiveDnsResponse(receiveBuffer)
                    logger.d { "Socket: ${s.localSocketAddress}: Received mDNS packet from address $from." }
                    logger.t { "RX <<< $message" }
                    receivedMessages.emit(MdnsMessage(message, from))
                } catch (_: SocketTimeoutException) {
                    continue
                } catch (_: SocketException) {
                    continue
                } catch (_: IOException) {
                    continue
                } catch (ex: Exception) {
                    logger.v { "mDNS message parse error: $ex" }
                }
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun DatagramSocket.sendDnsMessage(
        message: DnsMessage,
        address: InetSocketAddress,
    ): ByteArray {
        // Send
        val buffer = Buffer()
        // Serializes into an okio Buffer and copies it out as the exact bytes sent, which are also
        // returned.
        serializeDnsMessage(message, buffer)
        val data = buffer.readByteArray()
        val dg = DatagramPacket(data, data.size, address)
        logger.t { "sending: $address -> ${data.toHexString()}" }
        send(dg)

        return data
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun DatagramSocket.receiveDnsResponse(
        receiveBuffer: ByteArray
    ): Pair<DnsMessage, InetSocketAddress> {
        // Receive
        val receiveDg = DatagramPacket(receiveBuffer, receiveBuffer.size)
        receive(receiveDg)
        logger.t {
            "received: ${receiveDg.socketAddress} <- ${
                receiveBuffer.toHexString(
                    0,
                    receiveDg.length
                )
            }"
        }

        // Deserialize
        val dnsResponse = deserializeDnsMessage(receiveBuffer, 0, receiveDg.length)
        return dnsResponse to (receiveDg.socketAddress as InetSocketAddress)
    }

    fun close() {
        logger.d { "Closing socket at ${socket?.socket?.localSocketAddress}." }
        // Cancelling first means the exception from the interrupted receive meets an inactive job
        // and the loop exits.
        receiveJob?.cancel()
        val toClose = socket
        // Clearing the reference before closing makes sends that start now see null.
        socket = null
        toClose?.socket?.close()
    }

    fun localSocketAddress(): SocketAddress? {
        return socket?.socket?.localSocketAddress
    }

    companion object {
        /**
         * Destination for broadcastMessage: the group address from MdnsDefs at port 5353.
         */
        val MDNS_ADDRESS = InetSocketAddress(MdnsDefs.MDNS_IPv4_IP, 5353)
    }
}

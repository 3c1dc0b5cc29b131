/*
 * Opens a Bluetooth LE L2CAP connection-oriented channel on Linux through JNA calls into libc and
 * bluez, and moves bytes over it for the IOOperator base. open() creates a SOCK_SEQPACKET socket,
 * binds it, sets LE credit-based flow control and the receive MTU, connects to the address and
 * PSM, then reads back the receive and send MTUs to size the two buffers. Reads and writes rely on
 * those buffers, so open() must succeed first. Each outgoing packet gets a 2-byte little-endian
 * length prefix. Each received packet is staged in an okio Buffer so that a caller asking for
 * fewer bytes gets the rest on later calls.
 */
package vet.inpulse.miroza.desktop.io.ble

import com.sun.jna.Native
import com.sun.jna.ptr.ByteByReference
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.ShortByReference

import kotlinx.atomicfu.atomic

import okio.Buffer
import okio.Timeout

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.util.printAsHex

import kotlin.math.min

/**
 * Linux Bluetooth L2CAP Connection-Oriented Channel (CoC) Operator
 */
class LinuxBleL2CapCocOperator(
    val address: RemoteAddress,
    val l2capPsm: Int,
    val recvMtu: Short = 250,
) : IOOperator() {
    val logger = mirozaIoLogModule.getLogger(this::class)

    val libc: LinuxBleSocket = LinuxBleSocket.loadLibrary()
    val bluez = BluezBluetooth.loadLibrary()

    /**
     * -1 means no socket; every failing step in open() and the end of close() reset it to -1.
     */
    var socket = -1
    var sendBuffer: ByteArray? = null
    var recvBuffer: ByteArray? = null

    val source = Buffer()

    private val isOpenedState = atomic(false)
    override fun isOpened(): Boolean = isOpenedState.value

    override fun open(): Boolean {
        // L2CAP socket, SOCK_SEQPACKET for the connection-oriented channel
        socket = libc.socket(AF_BLUETOOTH, SOCK_SEQPACKET, BTPROTO_L2CAP)
        if (socket < 0) {
            val err = Native.getLastError()
            logger.e { "Failed to create socket: ${libc.strerror(err)}" }
            return false
        }
        // Only the family and LE public address type are set before bind; the address and PSM
        // fields keep the structure's defaults.
        val localAddr = sockaddr_l2()
        localAddr.l2_family = AF_BLUETOOTH.toShort()
        localAddr.l2_bdaddr_type = BDADDR_LE_PUBLIC.toByte()
        var result = libc.bind(socket, localAddr, localAddr.size())
        if (result < 0) {
            val err = Native.getLastError()
            libc.close(socket)
            logger.e { "Failed to bind socket: ${libc.strerror(err)}" }
            socket = -1
            return false
        }

        // Set Bluetooth socket mode
        val btMode = ByteByReference(BT_MODE_LE_FLOWCTL.toByte())
        // Option length 1 matches the single mode byte.
        result = libc.setsockopt(socket, SOL_BLUETOOTH, BT_MODE, btMode.pointer, 1) // Set mode to LE Credit-Based Flow Control
        if (result < 0) {
            val err = Native.getLastError()
            libc.close(socket)
            socket = -1
            logger.e { "Failed to set bt mode: ${libc.strerror(err)}" }
            return false
        }

        // Set receive MTU for the socket
        val setMtu = ShortByReference(recvMtu)
        // Length 2 matches the short MTU value.
        result = libc.setsockopt(socket, SOL_BLUETOOTH, BT_RCVMTU, setMtu.pointer, 2)
        if (result < 0) {
            val err = Native.getLastError()
            libc.close(socket)
            socket = -1
            logger.e { "Failed to set BT_RCVMTU: ${libc.strerror(err)}" }
            return false
        }

        val addr = sockaddr_l2()
        bluez.str2ba(address.macAddress, addr.l2_bdaddr) // convert mac address to bytes
        addr.l2_family = AF_BLUETOOTH.toShort()
        addr.l2_psm = l2capPsm.toShort() // Protocol/Service Multiplexer (PSM)
        addr.l2_cid = 0
        addr.l2_bdaddr_type = BDADDR_LE_PUBLIC.toByte() // ble address type (public)
        result = libc.connect(socket, addr, addr.size())
        if (result < 0) {
            val err = Native.getLastError()
            libc.close(socket)
            socket = -1
            logger.v { "Failed to connect to $address on PSM $l2capPsm: ${libc.strerror(err)}" }
            return false
        }

        // Check current set MTU
        val mtu = ShortByReference(0)
        // mtuLen is in/out for getsockopt and is reused with mtu for the send-MTU query below.
        val mtuLen = IntByReference(2)
        result = libc.getsockopt(socket, SOL_BLUETOOTH, BT_RCVMTU, mtu.pointer, mtuLen)
        if (result < 0) {
            val err = Native.getLastError()
            libc.close(socket)
            socket = -1
            logger.e { "Failed to get receive MTU: ${libc.strerror(err)}" }
            return false
        }
        // A non-positive MTU throws IllegalArgumentException instead of returning false.
        require(mtu.value > 0) { "ReceiveMTU must be greater than 0, but got ${mtu.value}" }
        recvBuffer = ByteArray(mtu.value.toInt())

        result = libc.getsockopt(socket, SOL_BLUETOOTH, BT_SNDMTU, mtu.pointer, mtuLen)
        if (result < 0) {
            val err = Native.getLastError()
            libc.close(socket)
            socket = -1
            logger.e { "Failed to get send MTU: ${libc.strerror(err)}" }
            return false
        }

        require(mtu.value > 0) { "SendMTU must be greater than 0, but got ${mtu.value}" }
        sendBuffer = ByteArray(mtu.value.toInt())
        // Set only after both buffers exist, so an opened operator always has non-null buffers.
        isOpenedState.value = true
        return true
    }

    override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long {
        // Leftover bytes from an earlier packet are served first without touching the socket.
        if (source.size > 0) return source.read(sink, byteCount)
        val bytesToRead = min(byteCount.toInt(), recvBuffer!!.size - 2)
        // readInternal receives one whole packet into recvBuffer and copies it onto itself,
        // returning the packet size.
        val bytesRead = readInternal(recvBuffer!!, offset = 0, length = bytesToRead)
        if (bytesRead < 0) return -1
        // The full packet is staged and up to byteCount is handed out; the remainder waits for the
        // next call.
        source.write(recvBuffer!!, 0, bytesRead)
        return source.read(sink, byteCount)
    }

    override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {
        // The cursor only covers the first segment of source, so one call sends at most one
        // segment's bytes.
        val bytesWritten = source.readAndWriteUnsafe().use {
            val bytesHere = it.next()
            if (bytesHere < 0) throw BleSocketException("Failed to write data to socket")

            // Example: segment 8192 bytes, byteCount 500, send MTU 250 gives min(8192, min(500,
            // 248)) = 248.
            val bytesToSend = min(bytesHere.toLong(), min(byteCount, sendBuffer!!.size.toLong() - 2)).toInt()
            val result = writeInternal(it.data!!, offset = it.start, length = bytesToSend)
            if (result < 0) throw BleSocketException("Failed to write data to socket")

            return@use result
        }
        // Skips only the payload bytes sent, so unsent data stays in source for the next call.
        source.skip(bytesWritten.toLong())
    }

    private val totalBytesReadState = atomic(0L)
    override var totalBytesRead: Long
        get() = totalBytesReadState.value
        set(value) { totalBytesReadState.value = value }

    private val totalBytesWrittenState = atomic(0L)
    override var totalBytesWritten: Long
        get() = totalBytesWrittenState.value
        set(value) {totalBytesWrittenState.value = value }

    fun writeInternal(data: ByteArray, offset: Int = 0, length: Int = data.size): Int {
        val sendBuffer = sendBuffer ?: throw BleSocketException("sendBuffer is not initialized") // shouldn't happen
        // Example: send MTU 250, length 1000 gives dataLength 248 and a 250-byte packet.
        val dataLength = min(sendBuffer.size - 2, length) // leave room for the 2-byte length prefix
        // prepare sending buffer [(2 bytes) size, (n) data_to_send]
        data.copyInto(sendBuffer, destinationOffset = 2, startIndex = offset, endIndex = offset + dataLength)
        // For dataLength 248 the prefix is 0xF8 then 0x00.
        sendBuffer[0] = (dataLength and 0xFF).toByte() // Data length LSB
        sendBuffer[1] = ((dataLength shr 8) and 0xFF).toByte() // Data length MSB

        val finalLength = dataLength + 2
        val sentBytes = libc.send(socket, sendBuffer, finalLength, 0)
        logger.t { ">>> $finalLength ${sendBuffer.printAsHex(length = finalLength)} - result: $sentBytes" }
        if (sentBytes < 0) return -1
        // The counter includes the 2 prefix bytes, while the return value excludes them.
        totalBytesWritten += sentBytes
        // Example: 250 bytes sent returns 248, the count of caller data consumed.
        return sentBytes - 2 // subtract the 2 bytes for length as its not part of the data written
    }

    fun readInternal(buffer: ByteArray, offset: Int, length: Int): Int {
        val recvBuffer = this.recvBuffer ?: throw BleSocketException("recvBuffer is not initialized") // shouldn't happen
        // With SOCK_SEQPACKET one recv returns one packet of at most recvBuffer.size bytes, and
        // any excess in that packet is discarded.
        val bytesRead = libc.recv(socket, recvBuffer, recvBuffer.size, 0)
        if (bytesRead < 0) return -1
        // The read counter is raised before the copy and counts every received byte.
        totalBytesRead += bytesRead
        logger.t { "<<< $bytesRead ${recvBuffer.printAsHex(length = bytesRead)}" }
        recvBuffer.copyInto(buffer, destinationOffset = offset, startIndex = 0, endIndex = bytesRead)
        return bytesRead
    }

    override fun close() {
        // A second close, or close before open, returns here without touching the socket.
        if (!isOpened()) return
        isOpenedState.value = false
        if (socket < 0) return
        var res = libc.shutdown(socket, LinuxBleSocket.SHUT_RDWR)
        if (res < 0) {
            val err = Native.getLastError()
            logger.e { "Failed to shutdown socket $socket: ${libc.strerror(err)}" }
        } else
            logger.t { "Socket: $socket shutdown successfully" }
        // close runs even when shutdown failed, so the descriptor is released either way.
        res = libc.close(socket)
        if (res < 0) {
            val err = Native.getLastError()
            logger.e { "Failed to close socket $socket: ${libc.strerror(err)}" }
        } else
            logger.t { "Socket: $socket closed successfully" }
        socket = -1
    }

    override val `interface` = Interface.BLUETOOTH_NATIVE

    // No timeout is applied to the native socket calls.
    override fun timeout() = Timeout.NONE
    /**
     * Each write is sent immediately by writeInternal, so nothing is held to flush.
     */
    override fun flush() { /* no-op */ }
}

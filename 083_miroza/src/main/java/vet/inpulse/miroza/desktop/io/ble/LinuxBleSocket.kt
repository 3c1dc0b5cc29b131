package vet.inpulse.miroza.desktop.io.ble

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/**
 * Linux BTProto L2CAP protocol number.
 */
internal const val BTPROTO_L2CAP = 0

// Socket options (SOL_BLUETOOTH)
const val SOL_BLUETOOTH = 274
/**
 * The send and receive MTU options are read and written as 2-byte values.
 */
const val BT_SNDMTU = 12
const val BT_RCVMTU = 13
/**
 * BT_MODE takes a 1-byte value; BT_MODE_LE_FLOWCTL selects LE credit-based flow control.
 */
const val BT_MODE = 15
const val BT_MODE_LE_FLOWCTL = 3

// Socket domain and type
const val AF_BLUETOOTH = 31
/**
 * Address type used for both the local and the remote address.
 */
const val BDADDR_LE_PUBLIC = 0x01
/**
 * SOCK_SEQPACKET keeps packet boundaries, so each send maps to one recv.
 */
const val SOCK_SEQPACKET = 0x05

/**
 * Gateway to the linux C stdlib for bluetooth sockets operations.
 */
interface LinuxBleSocket : Library {
    // Create a socket for Bluetooth (domain: AF_BLUETOOTH, type: SOCK_SEQPACKET, protocol: 0)
    fun socket(domain: Int, type: Int, protocol: Int): Int

    // Connect to a remote Bluetooth address
    fun connect(socket: Int, address: sockaddr_l2, addressLength: Int): Int

    // Bind the socket to the local address
    fun bind(socket: Int, address: sockaddr_l2, addressLength: Int): Int

    // Close the socket
    fun close(socket: Int): Int
    fun shutdown(socket: Int, how: Int): Int

    // Send data through the socket
    fun send(socket: Int, buffer: ByteArray, length: Int, flags: Int): Int

    // Receive data from the socket
    fun recv(socket: Int, buffer: ByteArray, length: Int, flags: Int): Int

    // Get the error message for the last error code
    fun strerror(errnum: Int): String

    // Get the value of a socket option
    fun getsockopt(socket: Int, level: Int, optname: Int, optval: Pointer, optlen: IntByReference): Int

    // Set the value of a socket option
    fun setsockopt(socket: Int, level: Int, optname: Int, optval: Pointer, optlen: Int): Int

    companion object {
        /**
         * Shuts down both the read and write directions, as passed to shutdown().
         */
        const val SHUT_RDWR = 2
        /**
         * Binds these functions by name to the system C library.
         */
        fun loadLibrary(): LinuxBleSocket = Native.load("c", LinuxBleSocket::class.java)
    }
}

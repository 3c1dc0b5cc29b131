package vet.inpulse.miroza.desktop.io.usb

import java.nio.ByteBuffer
import java.nio.IntBuffer

import kotlinx.atomicfu.atomic

import okio.Buffer
import okio.Timeout

import org.usb4java.Device
import org.usb4java.DeviceHandle
import org.usb4java.LibUsb

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.util.printAsHex
import vet.inpulse.shared.log.LoggerInterface

/**
 * This class serves as a wrapper of [DeviceHandle], aiming to facilitate communication with it.
 *
 * This class assumes that [device] has **ONLY ONE** interface with **TWO** endpoints,
 * which are used for bulk transfers in and out respectively.
 */
class LibusbOperator(val device: Device) : IOOperator() {
    /**
     * Reports this operator as the native USB transport, which is the same value LibusbScanner
     * uses.
     */
    override val `interface`: Interface = Interface.USB_NATIVE

    val logger: LoggerInterface = mirozaIoLogModule.getLogger(this::class)

    private val _isOpened = atomic(false)

    val handle = DeviceHandle()

    val tempBuffer = ByteArray(64)

    val readBuffer = Buffer()

    val writeBuffer = ByteArray(64)

    override fun open(): Boolean {
        // Calling open twice is harmless. The second call does not reopen the handle or claim
        // interface 0 again.
        if (_isOpened.value) return true

        var error = LibUsb.open(device, handle)
        if (error != LibUsb.SUCCESS) {
            logger.e { "Failed to open device due to ${LibUsb.strError(error)}" }
            return false
        }

        // Get current configuration
        IntBuffer.allocate(1).also { buffer ->
            error = LibUsb.getConfiguration(handle, buffer)
            if (error != LibUsb.SUCCESS) {
                logger.e { "Failed to get configuration due to ${LibUsb.strError(error)}" }
                LibUsb.close(handle)
                return false
            }

            val config = buffer.get()
            // This assumes the device uses configuration 1. Configuration is only set when it
            // differs, because libusb setConfiguration can disturb an active configuration.
            if (config != 1) { // Assuming the expected configuration value is 1
                // If not already set, set the configuration
                error = LibUsb.setConfiguration(handle, 1)
                if (error != LibUsb.SUCCESS) {
                    logger.e { "Failed to set configuration due to ${LibUsb.strError(error)}" }
                    LibUsb.close(handle)
                    return false
                }
            }
        }

        // Claim interface
        error = LibUsb.claimInterface(handle, 0)
        if (error != LibUsb.SUCCESS) {
            logger.e { "Failed to claim interface due to ${LibUsb.strError(error)}" }
            // Every failure after LibUsb.open closes the handle, so a failed open never leaves a
            // native handle behind.
            LibUsb.close(handle)
            return false
        }

        _isOpened.value = true
        return true
    }

    override fun close() {
        if (!_isOpened.value) return

        // Resources are released in the reverse order they were acquired: the interface first,
        // then the handle.
        LibUsb.releaseInterface(handle, 0)
        LibUsb.close(handle)

        _isOpened.value = false
    }

    override fun isOpened(): Boolean = _isOpened.value

    override fun timeout(): Timeout = Timeout.NONE

    override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long {
        // Bytes left over from an earlier packet are handed out before waiting on a new transfer.
        if (readBuffer.size > 0) return readBuffer.read(sink, byteCount)

        val read = IntBuffer.allocate(1)

        // libusb transfers need a direct buffer. Reads are capped at 64 bytes, which matches
        // tempBuffer.
        val data = ByteBuffer.allocateDirect(64)
        val res = LibUsb.bulkTransfer(handle, endpointIn, data, read, 1000)

        when (res) {
            // Success takes no action here. Execution continues below to copy the received bytes.
            LibUsb.SUCCESS -> 0
            LibUsb.ERROR_TIMEOUT -> {
                logger.t { "Timeout while reading from USB" }
                // Returning 0 on a timeout means no data yet. Returning -1 means the device is
                // gone or the pipe is broken.
                return 0
            }
            LibUsb.ERROR_NO_DEVICE -> {
                logger.e { "No device error while reading from USB" }
                return -1
            }
            LibUsb.ERROR_PIPE -> {
                logger.e { "Pipe error while reading from USB" }
                return -1
            }
            else -> {
                throw IllegalStateException("not handled: ${LibUsb.strError(res)}")
            }
        }

        // This is the byte count libusb actually transferred, which can be less than 64.
        val r = read[0]
        data.get(tempBuffer, 0, r)

        // Received bytes are staged in readBuffer first, so a sink asking for fewer bytes than one
        // packet leaves the rest for the next call.
        readBuffer.write(tempBuffer, 0, r)
        logger.t { "<-- ${tempBuffer.printAsHex(0, r)}" }

        totalBytesRead += r

        // If readBuffer is empty, Buffer.read gives -1, which is reported here as 0 bytes.
        return readBuffer
            .read(sink, byteCount)
            .takeIf { it >= 0 } ?: 0
    }

    override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {
        var written = 0L
        while (written < byteCount) {
            // Data is sent in chunks of at most 64 bytes. For example, 150 bytes go out as 64, 64
            // and 22.
            val toRead = minOf(byteCount - written, 64L)

            val data = ByteBuffer.allocateDirect(toRead.toInt())
            val write = IntBuffer.allocate(1)

            // Bytes are copied from source before the transfer is attempted, and consumed once
            // the device accepts them.
            val read = source.peek().read(writeBuffer, 0, toRead.toInt())
            data.put(writeBuffer, 0, read)

            val res = LibUsb.bulkTransfer(handle, endpointOut, data, write, 1000)

            when (res) {
                LibUsb.SUCCESS -> Unit
                LibUsb.ERROR_TIMEOUT -> {
                    logger.t { "Timeout while writing to USB" }
                    // On a timeout, the bytes stay in source, so the loop sends the same bytes
                    // again.
                    continue
                }
                LibUsb.ERROR_NO_DEVICE -> {
                    logger.e { "No device error while writing to USB" }
                    error("No device error while writing to USB")
                }
                LibUsb.ERROR_PIPE -> {
                    logger.e { "Pipe error while writing to USB" }
                    error("Pipe error while writing to USB")
                }
                else -> error("not handled")
            }

            val w = write[0]
            source.skip(w.toLong())
            logger.t { "--> ${writeBuffer.printAsHex(0, w)}" }

            // Progress advances by the bytes the device accepted, not by the bytes read from
            // source.
            written += w

            totalBytesWritten += w
        }
    }

    override fun flush() = Unit

    companion object {
        /** USB bulk transfer endpoint IN, normally endpointIn = 130.toByte() if direction of endpoint descriptor == IN(1) */
        private val endpointIn: Byte = 0x82.toByte() // TODO: Handle different endpoints

        /** USB bulk transfer endpoint OUT, normally endpointOut = 1.toByte() if direction of endpoint descriptor == OUT(0) */
        private val endpointOut: Byte = 0x01 // TODO: Handle different endpoints
    }
}

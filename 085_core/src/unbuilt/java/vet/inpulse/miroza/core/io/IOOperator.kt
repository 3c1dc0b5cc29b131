package vet.inpulse.miroza.core.io

import java.io.Closeable

import okio.Buffer
import okio.Sink
import okio.Source

import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * Abstract class that defines a generic communication interface between a Device and the application.
 * As the communication can be defined in a QUEUE-like structure, we can build logical partitions to
 * combine different communication interfaces.
 * In this Repo we follow a OkIO data type, where we have a "Sink" to write and "Source" to read data.
 *
 * The goal here is to be able to bridge a IO interface to communicate with a given device.
 *
 */
abstract class IOOperator : Source, Sink, Closeable {

    /**
     * Flag that defines a given IOOperator interface type.
     */
    enum class Interface(val id: Int) {
        VIRTUAL(1),
        USB_SERIAL(2),
        USB_HID(3),
        BLUETOOTH_DONGLE(4),
        BLUETOOTH_NATIVE(5),
        SOCKET_TCP(6),
        USB_NATIVE(7);

        /**
         * Whether the interface is a Bluetooth type or not.
         */
        val isBluetooth
            get() = this == BLUETOOTH_NATIVE || this == BLUETOOTH_DONGLE

        /**
         * Whether the interface is a Usb type or not.
         */
        val isUsb
            get() = this == USB_HID || this == USB_SERIAL || this == USB_NATIVE
    }

    /**
     * The logger is tagged with the concrete subclass, not IOOperator.
     */
    private val logger: LoggerInterface = mirozaIoLogModule.getLogger(this::class)

    /**
     * Interface type id.
     */
    abstract val `interface`: Interface

    /**
     * Flags that is true after a call to [open].
     */
    abstract val isOpened: Boolean

    /**
     * Amount of bytes that have been read and written.
     */
    open var totalBytesRead = 0L
    /**
     * These counters are not updated by this class's read or write, so subclasses must maintain
     * them.
     */
    open var totalBytesWritten = 0L

    /**
     * Open this IO.
     *
     * @return Whether the opening was successful or not.
     */
    abstract fun open(): Boolean

    /**
     * Close this IO.
     */
    abstract override fun close()

    /**
     * Write method used to send commands to the Devices
     */
    override fun write(source: Buffer, byteCount: Long) {
        logger.v { "write(byteCount: $byteCount). isOpened: $isOpened" }

        // Protect it against runtime errors
        if (isOpened) {
            // When the IO is not opened, the whole write is skipped without an error.
            try {
                logger.v { "tryToWriteOnIO()" }
                tryToWriteOnIO(source, byteCount)
                logger.v { "wrote on IO" }
            } catch (ex: Exception) {
                logger.d { "Failed to write on IO due to ${ex.message}." }
                // The exception is rethrown only if the IO is still opened after the failure.
                // Otherwise the write is silently dropped, because a close during the write is
                // expected.
                if (isOpened) {
                    logger.w(ex) {
                        "Failed to write on IO while opened due to ${ex.message}. " +
                            "This error will go downstream"
                    }
                    throw ex
                }
            }
        }
    }

    abstract fun tryToWriteOnIO(source: Buffer, byteCount: Long)

    override fun read(sink: Buffer, byteCount: Long): Long {
        logger.t { "read(byteCount: $byteCount). isOpened: $isOpened" }

        // This is a virtual ReadLoop that will continuously call the inner method to read data
        var numBytesReadFromIO = 0L
        var bytesRead = 0L
        // The loop keeps calling the inner read while it returns 0, so a zero-byte read never
        // reaches the caller. It exits on data, on -1 from a closed source, or once the IO is no
        // longer opened.
        while (isOpened && numBytesReadFromIO == 0L) {
            // Protect it against Runtime errors
            try {
                bytesRead = tryToReadFromIO(sink, byteCount)
            } catch (ex: Exception) {
                logger.d { "Failed to read from IO due to ${ex.message}" }
                // A failure while still opened is rethrown to the caller. A failure after closing
                // is treated as the end of the stream instead.
                if (isOpened) {
                    logger.w(ex) {
                        "Failed to read from IO while it was opened due to ${ex.message}. " +
                            "This error will go downstream"
                    }
                    throw ex
                }

                /**
                 * If it fails to read from IO while it is not opened means that it has been
                 * closed externally, and, in that case, we simply "relax" (exit the loop).
                 */
                bytesRead = -1
            }

            numBytesReadFromIO = bytesRead
        }

        // Once closed, -1 is returned even if the last inner call read bytes into the sink. The
        // caller then sees end of stream, although the sink may already hold data.
        return if (isOpened) numBytesReadFromIO else -1
    }

    abstract fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long
}

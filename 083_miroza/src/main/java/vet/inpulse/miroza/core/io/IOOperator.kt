package vet.inpulse.miroza.core.io

import java.io.Closeable
import okio.Buffer
import okio.Sink
import okio.Source
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * This class wraps an okio [Source]. The method [read] is used to fetch data from the underlying [Source], usually blocking.
 * The data fetched by [read] must then be forwarded to an upstream component for further processing.
 *
 * It wraps an [Source]:
 * 1) for diagnostics purpose
 * 2) and for processing already read data before to return it
 *
 * When the operator is created, it is closed. You have to call [open] to actually open the underlying [Source].
 * You can call [close] to stop it.
 *
 * When the operator is closed, calls to [read] or [write] must be no-op
 */

abstract class IOOperator : Source, Sink, Closeable {

    open var totalBytesRead: Long = 0
    open var totalBytesWritten: Long = 0

    /**
     * Backticks are needed because interface is a Kotlin keyword.
     */
    abstract val `interface`: Interface

    abstract fun open(): Boolean

    abstract fun isOpened(): Boolean

    abstract override fun close()

    private val logger: LoggerInterface = mirozaIoLogModule.getLogger(this::class)

    /**
     * Read from the underlying [Source]. Wraps the data processing for diagnostics.
     * This method is usually blocking. Must return -1 when the byte source is exhausted. The byte source will be closed
     * by closing this component
     *
     * If an exception occurs while the operator is opened, it is rethrown. If the operator is no longer opened,
     * it returns -1.
     */
    override fun read(sink: Buffer, byteCount: Long): Long {
        logger.t {
            "read(byteCount: $byteCount). isOpened: ${this.isOpened()}"
        }

        // Shadows the totalBytesRead property; the base class never updates the counter, so
        // subclasses must do it if they want it kept.
        var totalBytesRead = 0L

        // A read of 0 bytes is retried rather than returned, so callers only ever see a positive
        // count or -1. This loops as long as the IO stays open and keeps yielding nothing.
        while (this.isOpened() && totalBytesRead == 0L) {
            totalBytesRead = try {
                tryToReadFromIO(sink, byteCount)
            } catch (ex: Exception) {
                logger.d {
                    "Failed to read from IO due to ${ex.message}"
                }

                // An exception seen after close is taken as a result of closing and mapped to -1
                // (end of stream) instead of an error.
                if (this.isOpened()) {
                    logger.w(ex) {
                        "Failed to read from IO while it was opened due to ${ex.message}. This error will go downstream"
                    }

                    throw ex
                } else {
                    -1
                }
            }
        }

        // Checked again so that data read while a close raced in is dropped and -1 returned.
        return if (this.isOpened()) totalBytesRead else -1
    }

    abstract fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long

    /**
     * Write to the underlying [Sink]. Wraps the data processing for diagnostics.
     * This method is usually blocking.
     *
     * If an exception occurs while the operator is opened, it is rethrown; otherwise it is ignored.
     * Cannot write when the operator is closed
     */
    override fun write(source: Buffer, byteCount: Long) {
        // When closed, the bytes in source are left unconsumed and no error is raised.
        if (this.isOpened()) {
            try {
                tryToWriteOnIO(source, byteCount)
            } catch (ex: Exception){
                logger.d {
                    "Failed to write on IO due to ${ex.message}."
                }

                // Write errors after close are swallowed, matching read's treatment of errors
                // during shutdown.
                if (this.isOpened()) {
                    logger.w(ex) {
                        "Failed to write on IO while opened due to ${ex.message}. This error will go downstream"
                    }

                    throw ex
                }
            }
        }
    }

    abstract fun tryToWriteOnIO(source: Buffer, byteCount: Long)

    /**
     * The id values are explicit, so reordering entries does not change them.
     */
    enum class Interface(val id: Int) {
        VIRTUAL(1),
        USB_SERIAL(2),
        USB_HID(3),
        BLUETOOTH_DONGLE(4),
        BLUETOOTH_NATIVE(5),
        SOCKET_TCP(6),
        USB_NATIVE(7);

        fun isBluetooth() = this == BLUETOOTH_NATIVE || this == BLUETOOTH_DONGLE

        fun isUsb() = this == USB_HID || this == USB_SERIAL || this == USB_NATIVE
    }
}

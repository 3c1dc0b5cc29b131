/*
 * Moves a byte stream over a HID device in 64-byte reports. Writes split the source into chunks of
 * at most 62 bytes, and each chunk goes out behind a report id and a length byte. Reads poll the
 * non-blocking device until it returns no data, stage the payloads in lowerReadBuffer and then
 * hand them to the sink. For vendor id 0x2047 the report id is 63, and incoming payload starts at
 * offset 2 with its length in byte 1; for any other vendor the id is 0 and whole reports are
 * taken. Writes do nothing until open succeeds, and close runs at most once per successful open.
 */
package vet.inpulse.miroza.desktop.io.usbhid

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.ranges.coerceAtMost
import okio.Buffer
import okio.Timeout
import org.hid4java.HidDevice
import org.hid4java.jna.WideStringBuffer
import vet.inpulse.miroza.core.CommException
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.util.printAsHex
import vet.inpulse.shared.log.LoggerInterface

class DesktopUsbHidOperator(
    private val hidDevice: HidDevice
) : IOOperator() {

    private val logger: LoggerInterface = mirozaIoLogModule.getLogger(DesktopUsbHidOperator::class.simpleName ?: "")

    private val TIMEOUT = 1000

    /**
     * All device-specific framing below depends on this single vendor id check.
     */
    private val isControlledByTexasUC = hidDevice.vendorId == 0x2047

    private val readOffset = if (isControlledByTexasUC) 2 else 0
    private val reportId = if (isControlledByTexasUC) 63.toByte() else 0.toByte()
    /**
     * Byte 0 holds the report id, byte 1 the chunk length and bytes 2 to 63 the payload.
     */
    private val writeBuffer = WideStringBuffer(ByteArray(64)).apply {
        buffer[0] = reportId
    }
    private val readBuffer = WideStringBuffer(ByteArray(64))
    private val isOperatorOpened = AtomicBoolean(false)

    override val `interface`: Interface
        get() = Interface.USB_HID

    override fun open(): Boolean {
        val isOpened = hidDevice.open()
        // In non-blocking mode, read returns 0 at once when no report is waiting, and the read
        // loop relies on that to stop.
        hidDevice.setNonBlocking(true)
        isOperatorOpened.set(isOpened)
        logger.d { "HID Operator was opened: $isOpened" }
        return isOpened
    }

    override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {
        var alreadyWrittenInThisOperation = 0
        // The loop also stops early if the operator is closed partway through.
        while (isOpened() && alreadyWrittenInThisOperation != byteCount.toInt()) {
            val bytesToWriteTotal = byteCount.toInt() - alreadyWrittenInThisOperation
            // A 64-byte report minus the report id byte and the length byte leaves 62 bytes of
            // payload.
            val maxBytesToWrite = 64 - 2
            // For example, 150 bytes go out as chunks of 62, 62 and 26.
            val bytesToWriteThisTime = bytesToWriteTotal.coerceAtMost(maxBytesToWrite)
            writeBuffer.buffer[1] = bytesToWriteThisTime.toByte()
            // The count actually taken from source, not the count requested, sets both the frame
            // size and the progress.
            val bytesTakenFromSource = source.read(writeBuffer.buffer, 2, bytesToWriteThisTime)
            logger.t {
                buildString {
                    append("WriteBuffer prepared to be written on IO. ")
                    append("ByteCount (total to be written): $byteCount ")
                    append("NumBytesTakenFromSource: $bytesTakenFromSource. ")
                    append("BytesWritten: $alreadyWrittenInThisOperation (before update)")
                }
            }
            // The written length counts the two header bytes along with the payload; byte 0 goes
            // out as the report id in front of the length byte and the payload.
            val result = hidDevice.write(
                writeBuffer.buffer.copyOfRange(1, bytesTakenFromSource + 2),
                bytesTakenFromSource + 1,
                writeBuffer.buffer[0],
            )
            logger.t { "--> ${writeBuffer.buffer.printAsHex(2, bytesTakenFromSource)}" }
            // On a device error the loop stops without throwing, so this method reports no failure
            // to its caller.
            if (result < 0) {
                val errorMessage = hidDevice.getLastErrorMessage()
                logger.e { "Failed to write to hid device. Device error: $errorMessage" }
                break
            } else alreadyWrittenInThisOperation += bytesTakenFromSource
            // This adds the device's own return value, not the payload count.
            totalBytesWritten += result
        }
    }

    /**
     * Each chunk is written straight to the device, so there is nothing buffered to flush.
     */
    override fun flush() {}

    /**
     * This holds report bytes beyond what an earlier sink read asked for.
     */
    val lowerReadBuffer = Buffer()
    override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long {
        // Bytes left over from an earlier call are served first, without touching the device.
        var bytesRead = lowerReadBuffer.read(sink, byteCount)
        if (bytesRead > 0) {
            return bytesRead
        }

        // Drain every pending report until the device has nothing more to give
        var hidResult = -1
        do {
            hidResult = synchronized(this) { hidDevice.read(readBuffer.buffer) }
            if (hidResult > 0) {
                // For example, with the matching vendor, a report whose byte 1 is 10 yields 10
                // payload bytes starting at offset 2. The cap of 62 keeps a large length byte
                // within the buffer. For other vendors the whole hidResult is taken from offset 0,
                // capped at 64.
                val bytesReceived: Int = (if (isControlledByTexasUC) readBuffer.buffer[1].toInt() and 0xFF else hidResult)
                    .coerceAtMost(readBuffer.buffer.size - readOffset)
                lowerReadBuffer.write(readBuffer.buffer, readOffset, bytesReceived)
                // This counts the full report size, not only the payload that was kept.
                totalBytesRead += hidResult
                logger.t { "<-- ${readBuffer.buffer.printAsHex(readOffset, bytesReceived)} " }
            } else {
                // A negative result aborts the call with CommException, and bytes already staged
                // stay in lowerReadBuffer.
                if (hidResult < 0) {
                    throw CommException("fail to read from hid device: ${hidDevice.getLastErrorMessage()}")
                }
                // This is reached only when the result is 0, right before the loop exits.
                Thread.sleep(1)
            }
        } while (hidResult != 0)

        bytesRead = lowerReadBuffer.read(sink, byteCount)
        // okio returns -1 when the staging buffer is empty. Mapping that to 0 means "nothing yet"
        // is not reported as end of stream.
        return if (bytesRead == -1L) 0L else bytesRead
    }

    override fun timeout(): Timeout {
        // Each call returns a new 1000 ms timeout.
        return Timeout().timeout(TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
    }

    override fun close() {
        // compareAndSet lets only one caller close the device, and nothing happens if open never
        // succeeded.
        if (isOperatorOpened.compareAndSet(true, false)) {
            // This uses the same lock as the read, so the device is not closed in the middle of a
            // read.
            synchronized(this) { if (!hidDevice.isClosed()) hidDevice.close() }
            logger.d { "HID Operator was closed" }
        }
    }

    override fun isOpened(): Boolean = isOperatorOpened.get()
}

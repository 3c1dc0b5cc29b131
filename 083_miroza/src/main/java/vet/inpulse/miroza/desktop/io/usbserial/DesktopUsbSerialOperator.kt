/*
 * Adapts a jssc SerialPort to the IOOperator contract for USB serial links. open() has to succeed
 * before reads and writes; it opens the port, applies fixed line settings and stores the outcome
 * in the opened flag, which isOpened() reports and close() clears. Writes and reads move bytes
 * between okio Buffers and the port and add to the inherited byte counters.
 */
package vet.inpulse.miroza.desktop.io.usbserial

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import jssc.SerialPort

import kotlin.ranges.coerceAtMost

import okio.Buffer
import okio.Timeout

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.util.printAsHex
import vet.inpulse.shared.log.LoggerInterface

open class DesktopUsbSerialOperator(protected val serialPort: SerialPort) : IOOperator() {
  private val logger: LoggerInterface =
    mirozaIoLogModule.getLogger(DesktopUsbSerialOperator::class.simpleName.orEmpty())
  override val `interface`: IOOperator.Interface
    get() = IOOperator.Interface.USB_SERIAL

  private var parity = SerialPort.PARITY_NONE
  private val dataBits = SerialPort.DATABITS_8
  private val stopBit = SerialPort.STOPBITS_1
  /**
   * Hardware RTS/CTS handshaking in both directions, combined as a bit mask and applied only
   * inside open().
   */
  private var flowControl: Int = SerialPort.FLOWCONTROL_RTSCTS_IN or SerialPort.FLOWCONTROL_RTSCTS_OUT
  private var baudRate: Int = 460_800

  protected val opened = AtomicBoolean(false)

  override fun open(): Boolean {
    val success = try {
      // Parameters are set only after openPort() reports success; any exception from opening or
      // configuring is logged and counts as failure, so opened stays false.
      if (serialPort.openPort()) {
        serialPort.setParams(baudRate, dataBits, stopBit, parity)
        serialPort.setFlowControlMode(flowControl)
        true
      } else {
        false
      }
    } catch (ex: Exception) {
      logger.e(ex) { "Fail to open serial port (${serialPort.portName}) due to ${ex.message}" }
      false
    }
    opened.set(success)
    logger.i { "open(). success? $success" }
    return success
  }

  override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {
    // Copies exactly byteCount bytes out of source into one array and sends it in a single write;
    // byteCount is narrowed to Int, so it must fit in Int range.
    val writeBuffer = ByteArray(byteCount.toInt())
    source.read(writeBuffer, 0, byteCount.toInt())
    serialPort.writeBytes(writeBuffer)
    totalBytesWritten += byteCount
    logger.v { "---> ${writeBuffer.printAsHex()}" }
  }

  override fun flush() {
    try {
      // Polls the driver's pending output count until it reaches zero, blocking the caller
      // meanwhile.
      while (serialPort.outputBufferBytesCount != 0) {
        // busy-wait until the output buffer is drained
      }
    } catch (e: Exception) {
      // Errors raised after close() has cleared the flag are dropped silently; only a failure on a
      // port still marked open is warned about.
      if (isOpened()) {
        logger.w(e) { "Failed to flush serial port due to ${e.message}" }
      }
    }
  }

  override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long {
    val available = serialPort.inputBufferBytesCount
    return if (available > 0) {
      // Reads no more than requested and no more than already buffered, so the call does not wait
      // for data: with 10 bytes buffered, byteCount 4 reads 4 and byteCount 64 reads 10.
      val fromAvailable = available.coerceAtMost(byteCount.toInt())
      // A null result from readBytes counts as zero bytes read and leaves sink untouched.
      serialPort.readBytes(fromAvailable)?.let { readFromSerial ->
        sink.write(readFromSerial)
        logger.v {
          "<--- (read ${readFromSerial.size}) (count $byteCount) (fromAvailable: $fromAvailable) ${
            readFromSerial.printAsHex()
          }"
        }
        totalBytesRead += readFromSerial.size
        readFromSerial.size.toLong()
      } ?: 0
    } else {
      // Nothing buffered: the count is returned as is, so an empty buffer yields zero without
      // reading.
      available.toLong()
    }
  }

  /**
   * Each call builds a fresh Timeout set to three seconds.
   */
  override fun timeout(): Timeout = Timeout()
      .timeout(3L, TimeUnit.SECONDS)

  override fun close() {
    // The flag is cleared before closing, so a later flush() failure is not logged, even if
    // closePort() then throws.
    opened.set(false)
    if (serialPort.isOpened) {
      try {
        serialPort.closePort()
        logger.d { "Serial port ${serialPort.portName} was closed" }
      } catch (ex: Exception) {
        logger.w(ex) { "Fail to close serial port ${serialPort.portName}" }
      }
    }
  }

  override fun isOpened(): Boolean = opened.get()
}

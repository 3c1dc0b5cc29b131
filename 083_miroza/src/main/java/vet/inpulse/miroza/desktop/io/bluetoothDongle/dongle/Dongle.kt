/*
 * Wraps a jssc serial port as the sealed base for Bluetooth dongle drivers. Subclasses supply the
 * protocol operations: readiness, SPP start and stop, device inquiry as a Flow, address and name
 * lookups, and setup. The base class opens and configures the port and closes it. getDongleMac
 * reads the local address directly when the port is already open. Otherwise it opens the port for
 * that one read and closes it afterwards. open() is the only place that sets the port parameters.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import java.io.Closeable

import jssc.SerialPort

import kotlinx.coroutines.flow.Flow

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.desktop.io.bluetoothDongle.DongleException
import vet.inpulse.shared.log.LoggerInterface

sealed class Dongle(
  val serialPort: SerialPort
): Closeable {
    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)
    private val defaultBaudRate = 921600

    abstract suspend fun isReady(): Boolean
    abstract suspend fun stopSPPconnection() : Boolean
    abstract suspend fun startSPPconnection(remoteAddress: RemoteAddress) : Boolean
    abstract fun inquiryDevices(timeoutInSeconds: Int): Flow<RemoteAddress>
    abstract suspend fun getRemoteDeviceMac(mac: String) : String?
    fun isOpened() : Boolean = serialPort.isOpened
    abstract suspend fun setup()

    suspend fun getDongleMac() : String? {
        return if (isOpened()) {
            getLocalDeviceAddress()
        } else {
            // use closes this dongle even when open() or the read throws, so a port opened only
            // for this lookup is never left open; the block's result is returned.
            use{
                open()
                getLocalDeviceAddress()
            }
        }
    }

    protected abstract suspend fun getLocalDeviceAddress() : String?

    fun open() {
        logger.d { "openAndConfigSerialPort -> port.opened before? ${serialPort.isOpened}" }
        // setParams below runs even when the port was already open, so calling open() again
        // reapplies 921600 baud, 8 data bits, 1 stop bit and no parity.
        if (!serialPort.isOpened)
            if (!serialPort.openPort())
                throw DongleException("Failed to open/configure the serial serialPort $serialPort")
        serialPort.setParams(
            defaultBaudRate,
            SerialPort.DATABITS_8,
            SerialPort.STOPBITS_1,
            SerialPort.PARITY_NONE
        )
        // Hardware RTS/CTS handshaking is enabled in both directions.
        serialPort.flowControlMode = SerialPort.FLOWCONTROL_RTSCTS_IN or
                SerialPort.FLOWCONTROL_RTSCTS_OUT
    }

    override fun close() {
        logger.d { "closing dongle" }
        // Exceptions are swallowed, so closing an unopened or already closed port does not throw.
        try {
            serialPort.closePort()
        } catch (e: Exception) {
            // It's okay if the serialPort is already closed or fails to close properly
        }
    }

}

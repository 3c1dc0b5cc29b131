package vet.inpulse.miroza.desktop.io.usbserial

import jssc.SerialPort
import jssc.SerialPortException

/**
 * This is true whenever jSSC does not report the port as open.
 */
fun SerialPort.isClosed(): Boolean = !isOpened

/**
 * Can be called safely in any case.
 */
@Suppress("SwallowedException")
fun SerialPort.close(): Any =
    try {
        // A SerialPortException, for example when the port is already closed, is swallowed.
        closePort()
    } catch (e: SerialPortException) {
        // do nothing
    }

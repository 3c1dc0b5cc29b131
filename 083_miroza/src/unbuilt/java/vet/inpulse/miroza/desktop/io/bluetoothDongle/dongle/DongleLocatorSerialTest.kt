/*
 * Creates a port object from the interface's path and hands it to the locator's prepareDongle. Any
 * exception other than cancellation is logged as a warning and turned into a null result.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import java.util.concurrent.CancellationException

import jssc.SerialPort

import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.desktop.io.usbserial.close

// Tries to prepare a dongle on the given serial port; the port is always closed afterwards.
internal class DongleLocatorSerialTest(
    private val info: DeviceInterfaceInfo.Serial,
    private val locator: DongleLocator,
) {
    suspend fun run(): Dongle? {
        val serialPort = SerialPort(info.comPortPath)
        locator.logger.d { "Testing ${info.comPortPath}" }
        return try {
            locator.prepareDongle(serialPort)
        } catch (ex: Exception) {
            // Rethrowing lets cancellation stop the enclosing coroutine, because on the JVM the
            // kotlinx coroutines CancellationException is this java.util.concurrent type.
            if (ex is CancellationException) throw ex

            locator.logger.w {
                "Failed to prepare serial port on ${info.comPortPath} to be used as Dongle: ${ex.message}"
            }
            null
        } finally {
            locator.logger.d { "closing serial port ${serialPort.portName}" }
            serialPort.close()
        }
    }
}

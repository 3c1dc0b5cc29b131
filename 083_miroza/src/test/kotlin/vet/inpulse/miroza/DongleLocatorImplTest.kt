/*
 * Both tests point the desktop serial stack at a port path that does not exist. The first gives
 * DongleLocatorImpl a scanner with that path as its only candidate and expects the
 * SerialPortException from probing it to reach the caller. The second starts a
 * ThreadedCommunicationEngine on the missing port and expects start to report failure and leave
 * the engine stopped.
 */
package vet.inpulse.miroza

import jssc.SerialPort
import jssc.SerialPortException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import vet.inpulse.miroza.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.ScanResult
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.UnknownDeviceProtocol
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.DongleLocatorImpl
import vet.inpulse.miroza.desktop.io.usbserial.DesktopUsbSerialOperator
import vet.inpulse.miroza.desktop.io.usbserial.DesktopUsbSerialScanner

class DongleLocatorImplTest {

    @Test
    fun locatorProbesTheScannersSerialCandidate() = runBlocking {
        val info = DeviceInterfaceInfo.Serial("/dev/ttyNoDongle0", null, null, null)
        // The scanner ignores validate and always emits one partial result, so the locator probes
        // a known path without real hardware.
        val scanner = object : DesktopUsbSerialScanner() {
            override fun findDeviceCandidates(validate: (DeviceInterfaceInfo) -> Boolean): Flow<ScanResult> =
                flowOf(ScanResult.Partial(DesktopUsbSerialOperator(SerialPort(info.comPortPath)), info))
        }
        // The candidate's port is opened to probe it; there is no such port here, so opening it fails.
        val error = assertFailsWith<SerialPortException> { DongleLocatorImpl(scanner).getOrFindDongle() }
        // Matching portName shows the exception came from the candidate's port and was not
        // replaced inside getOrFindDongle.
        assertEquals(info.comPortPath, error.portName)
    }

    @Test
    fun anEngineWhosePortFailsToOpenIsLeftStopped() = runBlocking {
        val operator = DesktopUsbSerialOperator(SerialPort("/dev/ttyNoDongle0"))
        val engine = ThreadedCommunicationEngine(UnknownDeviceProtocol, operator, CodecSpec(1))
        // start runs in the runBlocking scope and returns false because the port cannot be opened.
        assertFalse(engine.start(this))
        // Device.connect() takes a running engine as connected, so a failed start must leave it stopped.
        assertFalse(engine.isRunning())
    }
}

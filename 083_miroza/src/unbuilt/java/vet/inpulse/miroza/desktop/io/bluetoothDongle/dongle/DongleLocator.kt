package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import jssc.SerialPortException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.desktop.io.bluetoothDongle.DongleException
import vet.inpulse.miroza.desktop.io.usbserial.DesktopUsbSerialScanner
import vet.inpulse.shared.log.LoggerInterface

/**
 * Finds a Bluetooth USB dongle among the serial ports and caches it. The port of a dongle in use
 * is excluded from the usb-serial scanner.
 */
class DongleLocator(
    private val scanner: DesktopUsbSerialScanner
) {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    private var lastFoundDongle: Dongle? = null
    /**
     * Null before any search, and after a search that found no dongle.
     */
    fun getDongleSerialPortName(): String? {
        return lastFoundDongle?.serialPort?.portName
    }

    /**
     * Returns the cached dongle while it still answers, otherwise scans again; null when no dongle
     * is found.
     */
    suspend fun getOrFindDongle(): Dongle? {
        val dongle: Dongle? = lastFoundDongle?.let { dongle ->
            if (dongle.readyToUse()) {
                dongle
            } else {
                logger.d { "removing the dongle port ${dongle.serialPort.portName} to excluded usb-serial scanner" }
                // The stale dongle port is returned to the usb-serial scanner before rescanning,
                // so locateDongle can consider that port again.
                scanner.removeExcludedPort(dongle.serialPort.portName)
                locateDongle()
            }
        } ?: locateDongle()

        // A failed search sets the cache to null, so the next call scans again.
        lastFoundDongle = dongle

        lastFoundDongle?.let {
            logger.d { "adding the dongle port ${it.serialPort.portName} to excluded usb-serial scanner" }
            // The found port is excluded from the usb-serial scanner so it does not probe the
            // dongle as another device.
            scanner.addExcludedPort(it.serialPort.portName)
        }

        return lastFoundDongle
    }

    /**
     * Opens the dongle and checks that it is ready, stopping a running SPP connection if needed.
     * The dongle is closed afterwards; a serial port error counts as not ready.
     */
    private suspend fun Dongle.readyToUse(): Boolean {
        return try {
            // use closes the dongle after the check, so a dongle reported ready is left closed.
            this.use { dongle ->
                dongle.open()
                // Stops before the readiness commands if the calling coroutine was cancelled while
                // opening; the port is still closed by use.
                coroutineContext.ensureActive()

                // check it works
                val doableDongle =
                    if (dongle.isReady()) dongle
                    else dongle.stopSPPconnection().let { if (it) dongle else null }
                // True when the dongle was ready, or when stopping its SPP connection succeeded.
                if (doableDongle != null) {
                    true
                } else {
                    false
                }
            }
        } catch (e: SerialPortException) {
            false
        }
    }

    /**
     * Scans candidate devices on a USBSerialScanner and try to find if one is a Bluetooth USB dongle such as SMARTZ BT900
     *
     * Note: at the moment, only USB interfaces are handled
     *
     * @return the dongle if successfully found, otherwise null
     */
    private suspend fun locateDongle(): Dongle? {
        val serialCandidates = scanner
            .findDeviceCandidates { info ->
                if (info !is DeviceInterfaceInfo.Serial) {
                    false
                } else if (info.fullWindowsPath != null) {
                    // Windows only: keep the FTDI USB-serial devices
                    info.fullWindowsPath?.contains("FTDI") ?: false
                } else if (info.vid != null && info.pid != null) {
                    DeviceType.BLUETOOTH_DONGLE.matchesVidPid(info.pid, info.vid)
                } else {
                    // candidate has no VID/PID information, the port has to be opened to check
                    true
                }
            }
            .filterIsInstance<DeviceInterfaceInfo.Serial>()
            .mapNotNull { it }
            .toList()

        // Candidates are probed in order and the first identified dongle wins; the remaining ports
        // are not opened.
        return serialCandidates.firstNotNullOfOrNull { candidate ->
            val port = SerialPort(candidate.portName)
            // Stays null on a timeout, an exception, or a port where no dongle answered.
            var probed: Dongle? = null
            try {
                // The 5000 ms limit covers the whole probe of one port, including the baud rate
                // switches; when it runs out, withTimeoutOrNull gives null.
                probed = withTimeoutOrNull(5000L) {
                    prepareDongle(port)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.d { "probing ${candidate.portName} failed: $e" }
            } finally {
                // The port stays open only when a dongle is returned, which then holds it.
                if (probed == null) closeQuietly(port)
            }
            probed?.also {
                logger.i { "Dongle found: $it (serial port ${it.serialPort.portName})" }
            }
        }
    }

    /**
     * Identifies the dongle behind the port (WT11 via iWRAP or BT900 via SMARTZ),
     * switching the BT900 to application mode or stopping a running SPP connection when needed.
     */
    private suspend fun prepareDongle(port: SerialPort): Dongle? {
        // Detection starts at 921600 baud, where a WT11 answering iWRAP or a BT900 already in
        // application mode is recognised without a reopen.
        openAndConfigureSerialPort(port, 921600)
        // WT11 is checked first; a BT900 in application mode is the second match at this baud
        // rate.
        if (IWRAP.isDongleReady(port)) {
            return DongleWT11(port)
        }
        if (SMARTZ.isDongleOnApplicationMode(port)) {
            return DongleBT900(port)
        }

        // the interactive mode is only reachable at 115200 baud
        port.closePort()
        openAndConfigureSerialPort(port, 115200)
        if (SMARTZ.isDongleOnInteractiveMode(port)) {
            SMARTZ.putDongleToApplicationMode(port)
            // After the switch to application mode, the dongle is checked again at 921600, the
            // rate application mode answers on.
            port.closePort()
            openAndConfigureSerialPort(port, 921600)
            if (SMARTZ.isDongleOnApplicationMode(port)) {
                return DongleBT900(port)
            }
        } else {
            // No interactive-mode answer, so the SPP stop attempts below run at 921600.
            port.closePort()
            openAndConfigureSerialPort(port, 921600)
        }

        // Last resort: a dongle busy in an SPP link answers neither identification, so stopping
        // the link is tried for each protocol, SMARTZ first.
        if (SMARTZ.stopSPPconnection(port)) {
            return DongleBT900(port)
        }
        if (IWRAP.stopSPPconnection(port)) {
            return DongleWT11(port)
        }
        return null
    }

    /**
     * Close errors are ignored because the port is being abandoned after a failed probe.
     */
    private fun closeQuietly(port: SerialPort) {
        try {
            if (port.isOpened) port.closePort()
        } catch (e: SerialPortException) {
        }
    }

    private fun openAndConfigureSerialPort(port: SerialPort, baud: Int) {
        logger.d { "openAndConfigSerialPort -> port.opened before? ${port.isOpened}" }
        // An already opened port is reused as is and only reconfigured, so the close-and-reopen
        // sequence below can switch the baud rate on the same SerialPort.
        if (!port.isOpened && !port.openPort()) {
            // Inside locateDongle, this exception is caught and logged as a failed probe of that
            // port.
            throw DongleException("Failed to open/configure the serial port $port")
        }
        port.setParams(baud, 8, 1, 0)
        // Flow control mode 3 combines the RTS/CTS in and out flags of jssc; params are 8 data
        // bits, 1 stop bit, no parity.
        port.setFlowControlMode(3)
    }
}

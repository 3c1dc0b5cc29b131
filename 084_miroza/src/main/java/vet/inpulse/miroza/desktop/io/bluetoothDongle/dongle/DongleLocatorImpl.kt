/*
 * Finds and caches a Bluetooth dongle on a USB-serial port, probing the port at two baud rates to
 * tell the WT11 and BT900 dongle types apart. getOrFindDongle is the entry point: it rechecks the
 * cached dongle through readyToUse and, when that check fails or nothing is cached, runs
 * locateDongle, which filters the scanner's candidates and tries prepareDongle on each one in
 * turn. The port of the dongle that is kept is added to the scanner's excluded ports, and the port
 * of a dropped dongle is removed from them again.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import jssc.SerialPortException
import kotlin.io.use
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.desktop.io.bluetoothDongle.DongleException
import vet.inpulse.miroza.desktop.io.usbserial.DesktopUsbSerialScanner
import vet.inpulse.shared.log.LoggerInterface

/**
 * Holds at most one cached dongle between calls, and only getOrFindDongle replaces it.
 */
class DongleLocatorImpl(
    private val scanner: DesktopUsbSerialScanner,
) : DongleLocator<Dongle> {
    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    private var lastFoundDongle: Dongle? = null

    /**
     * Null until a dongle has been found, and null again after a failed recheck when no other
     * dongle is located.
     */
    val dongleSerialPortName: String?
        get() = lastFoundDongle?.serialPort?.portName

    override suspend fun getOrFindDongle(): Dongle? {
        // The elvis operator runs locateDongle both when nothing is cached and when the cached
        // dongle fails its check, because the let block then yields null.
        lastFoundDongle = lastFoundDongle?.let { dongle ->
            if (readyToUse(dongle)) {
                dongle
            } else {
                logger.d { "removing the dongle port ${dongle.serialPort.portName} to excluded usb-serial scanner" }
                // Dropping the exclusion before locateDongle runs means this port is no longer
                // excluded during the new search.
                scanner.removeExcludedPort(dongle.serialPort.portName)
                null
            }
        } ?: locateDongle()
        // Runs for a rechecked dongle as well as a newly found one, so the port is added again on
        // every successful call.
        lastFoundDongle?.let { dongle ->
            logger.d { "adding the dongle port ${dongle.serialPort.portName} to excluded usb-serial scanner" }
            scanner.addExcludedPort(dongle.serialPort.portName)
        }
        return lastFoundDongle
    }

    /**
     * use closes the dongle when the block ends, whether it returned or threw, so the check leaves
     * the port closed. Only DongleException and SerialPortException become false, so cancellation
     * raised by ensureActive still propagates.
     */
    private suspend fun readyToUse(dongle: Dongle): Boolean {
        return try {
            dongle.use {
                it.open()
                currentCoroutineContext().ensureActive()
                // stopSPPconnection is tried only when isReady is false, and a dongle whose SPP
                // connection can be stopped also counts as ready.
                dongle.isReady() || dongle.stopSPPconnection()
            }
        } catch (ex: DongleException) {
            logger.w(ex) { "failed to check if dongle is ready to use: ${ex.message}" }
            false
        } catch (ex: SerialPortException) {
            logger.w(ex) { "failed to check if dongle is ready to use: ${ex.message}" }
            false
        }
    }

    private suspend fun locateDongle(): Dongle? {
        // A failed probe does not stop the search; the first failure is raised only when no
        // candidate turns out to be a dongle.
        var firstFailure: Exception? = null
        // Example: a Serial candidate whose Windows path contains FTDI is accepted with no vid/pid
        // check. With no Windows path, it is accepted if vid or pid is missing. Otherwise both ids
        // must match the Bluetooth dongle type. All candidates are collected into a list before
        // the first port is probed.
        scanner
            .findDeviceCandidates { info ->
                // костыляка, но как еще идентификацию проводить осмысленно - непонятно
                info is DeviceInterfaceInfo.Serial &&
                    (info.fullWindowsPath?.contains("FTDI")
                        ?: if (info.vid == null || info.pid == null) true // непонятно, что тут делать надо
                        else DeviceType.BLUETOOTH_DONGLE.matchesVidPid(pid = info.pid, vid = info.vid))
            }
            .let { DongleLocatorSerialFlow(DongleLocatorPartialFlow(it)) }
            .toList()
            .forEach { info ->
                val port = SerialPort(info.comPortPath)
                // Any exception other than these two ends the whole search at once.
                val dongle = try {
                    withTimeoutOrNull(5000L) { prepareDongle(port) }
                } catch (ex: DongleException) {
                    logger.w(ex) { "failed to prepare dongle on port ${port.portName}: ${ex.message}" }
                    firstFailure = firstFailure ?: ex
                    null
                } catch (ex: SerialPortException) {
                    logger.w(ex) { "failed to prepare dongle on port ${port.portName}: ${ex.message}" }
                    firstFailure = firstFailure ?: ex
                    null
                }
                // Candidates are tried in order. The first one that prepares within 5000 ms wins.
                // A timeout or failure gives null, the port is closed, and the search moves on to
                // the next port.
                if (dongle == null && port.isOpened) runCatching { port.closePort() }
                if (dongle != null) {
                    logger.i { "Dongle found: $dongle (serial port ${dongle.serialPort.portName})" }
                    return dongle
                }
            }

        firstFailure?.let { throw it }
        // Null means there were no candidates, or every candidate was probed without error and
        // none answered as a dongle.
        return null
    }

    @Suppress("CyclomaticComplexMethod")
    private suspend fun prepareDongle(port: SerialPort): Dongle? {
        logger.v { "prepareDongle() -> preparing dongle on port ${port.portName}" }
        // At 921600 baud the dongle is first asked whether it already answers as WT11 or BT900.
        // Then, at 115200 baud, a BT900 found in interactive mode is switched to application mode
        // and checked again at 921600. Last, an open SPP connection is stopped. IWRAP is tried
        // before SMARTZ in the first check but after it in the SPP step.
        port.openAndConfigureSerialPort(baud = 921600)
        logger.v { "prepareDongle() -> dongle port ${port.portName} is configured" }

        when {
            IWRAP.isDongleReady(port) -> {
                logger.v { "prepareDongle() -> Dongle is ready to use as WT11" }
                return DongleWT11(port)
            }

            SMARTZ.isDongleOnApplicationMode(port) -> {
                logger.v { "prepareDongle() -> Dongle is ready to use as BT900" }
                return DongleBT900(port)
            }
        }
        logger.v { "prepareDongle() -> Dongle is not ready to use" }

        port.closePort()
        logger.v { "prepareDongle() -> Dongle port ${port.portName} is closed. Trying to configure port again" }

        port.openAndConfigureSerialPort(baud = 115200)
        logger.d { "prepareDongle() -> dongle port ${port.portName} is configured" }

        if (SMARTZ.isDongleOnInteractiveMode(port)) {
            logger.v { "prepareDongle() -> Dongle is on interactive mode" }
            SMARTZ.putDongleToApplicationMode(port)
            logger.v { "prepareDongle() -> Dongle is on application mode" }

            port.closePort()
            logger.v { "prepareDongle() -> Dongle port ${port.portName} is closed. Trying to configure port again" }

            port.openAndConfigureSerialPort(baud = 921600)
            logger.v { "prepareDongle() -> dongle port ${port.portName} is configured" }

            if (SMARTZ.isDongleOnApplicationMode(port)) {
                logger.v { "prepareDongle() -> Dongle is ready to use as BT900" }
                return DongleBT900(port)
            }
        } else {
            logger.v { "prepareDongle() -> Dongle is not on interactive mode" }
            // Even when interactive mode is not seen, the port goes back to 921600, so the SPP
            // step below runs at the same rate as the first check.
            port.closePort()
            logger.v { "prepareDongle() -> Dongle port ${port.portName} is closed. Trying to configure port again" }
            port.openAndConfigureSerialPort(baud = 921600)
            logger.v { "prepareDongle() -> dongle port ${port.portName} is configured" }
        }

        when {
            SMARTZ.stopSPPconnection(port) -> {
                logger.v { "prepareDongle() -> Dongle is on SPP mode and is ready to use as BT900" }
                return DongleBT900(port)
            }

            IWRAP.stopSPPconnection(port) -> {
                logger.v { "prepareDongle() -> Dongle is on SPP mode and is ready to use as WT11" }
                return DongleWT11(port)
            }
        }
        logger.v { "prepareDongle() -> Dongle is not ready to use" }

        // The port is left open here, and locateDongle closes it when it gets null.
        return null
    }

    private fun SerialPort.openAndConfigureSerialPort(baud: Int) {
        logger.d { "openAndConfigSerialPort() -> port.opened before? $isOpened" }

        // An already open port is only reconfigured. When openPort returns false, a
        // DongleException is thrown; a SerialPortException from jssc passes through to the
        // caller's catch.
        if (!isOpened && !openPort())
            throw DongleException("Failed to open/configure the serial port $portName")

        // 8 data bits, 1 stop bit, no parity.
        setParams(
            baud,
            8, 1, 0
        )
        // RTS/CTS hardware flow control is used in both directions.
        setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN or SerialPort.FLOWCONTROL_RTSCTS_OUT)

        logger.v { "port $portName is configured" }
    }
}

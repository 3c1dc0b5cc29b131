/*
 * Opens and closes a Bluetooth serial link to one remote device through a dongle whose serial port
 * is passed to the USB serial base class. The open method blocks while it puts the dongle into
 * command mode. On a WT11 dongle it then drops the other active links and tries to reconnect the
 * target, and otherwise starts a new SPP connection. The result is stored in the shared opened
 * flag. The job running open is kept in openJob, so close can cancel it and wait for it before
 * closing the dongle.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle

import java.util.concurrent.CancellationException

import jssc.SerialPortException

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.Dongle
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.DongleWT11
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.IWRAP
import vet.inpulse.miroza.desktop.io.usbserial.DesktopUsbSerialOperator
import vet.inpulse.shared.log.LoggerInterface

/**
 * Bluetooth Serial Interface based on a Bluetooth Dongle ([Dongle]).
 */
class DesktopBluetoothDongleOperator(
    private val dongle: Dongle,
    private val remoteAddress: RemoteAddress
): DesktopUsbSerialOperator(dongle.serialPort) {

    private val logger: LoggerInterface = mirozaIoLogModule.getLogger(this::class)

    /**
     * Holds the job of the latest open call, which close cancels and joins so that a pending
     * connect does not overlap the shutdown.
     */
    private var openJob: Job? = null

    override fun open(): Boolean {
        logger.d { "opening btDongleOperator" }
        // The new Job is stored before the body runs, so a close call from another thread can
        // cancel this blocking open.
        return runBlocking(Job().also { openJob = it }) {
            var deviceWasConnected = false
            try {
                dongle.open()
                // The dongle must be in command mode before continuing
                if (dongle.isReady() || dongle.stopSPPconnection()) {
                    logger.d { "open(): Dongle is ready (command mode)" }
                    delay(100)

                    if (dongle is DongleWT11) {
                        // First disconnect all devices but the target one, which is reconnected
                        val activeConnections = IWRAP.listConnectedDevices(serialPort)
                        delay(400)
                        logger.d { "open(): devices were listed: $activeConnections" }
                        if (activeConnections.isNotEmpty()) {
                            // For example, with links (0, target) and (1, other), link 1 is
                            // disconnected and link 0 is reconnected, so a successful reconnect
                            // skips the SPP fallback.
                            activeConnections.forEach { (connId, deviceAddress) ->
                                if (deviceAddress.equals(remoteAddress.macAddress, ignoreCase = true)) {
                                    deviceWasConnected = IWRAP.reconnect(serialPort, connId)
                                    logger.d { "open(): device was RECONNECTED? $deviceWasConnected" }
                                } else {
                                    IWRAP.disconnectDevice(serialPort, connId)
                                }
                            }
                        }
                    }

                    // This branch is reached for any dongle other than a WT11, or when no
                    // reconnect succeeded.
                    if (!deviceWasConnected) {
                        logger.d { "open(): calling startSPPConnection() from dongle" }
                        deviceWasConnected = dongle.startSPPconnection(remoteAddress)   // establish connection to device
                    }
                    logger.d { "open(): Device was connected? $deviceWasConnected" }
                }

            } catch (ex: SerialPortException) {
                deviceWasConnected = false
                dongle.close()   // close dongle only when an error occurs on open
                logger.e(ex) { "Fail to open serial connection with USB Dongle." }
            }
            opened.set(deviceWasConnected)
            logger.d { "open(): Finishing method: BluetoothOperator was opened? $deviceWasConnected" }
            deviceWasConnected
        }
    }

    /**
     * Closes the serial connection and 'the SPP connection', if exists.
     */
    override fun close() = runBlocking {
        // Waits for a running open to stop at its next suspension point before the port is
        // touched.
        openJob?.cancelAndJoin()
        logger.d { "close(): closing BT serial operator" }
        opened.set(false)
        var okKilled = true
        // If the port is already closed there is nothing to stop, and okKilled stays true.
        if (serialPort.isOpened) {
            try {
                if (dongle.isReady()) {
                    okKilled = true  // it is already in Command mode
                } else {
                    okKilled = dongle.stopSPPconnection()
                }
            } catch (ex: Exception) {
                // Rethrowing cancellation ends the coroutine as cancelled, and the finally block
                // still closes the dongle.
                if (ex is CancellationException) throw ex
                logger.e(ex) { "close(): Fail to close serial connection on BT Serial Operator due to ${ex.message}" }
                okKilled = false
            } finally {
                dongle.close()
            }
        }
        logger.d { "close(): final message. Closed? $okKilled" }
    }

    override val `interface`: IOOperator.Interface
        get() = IOOperator.Interface.BLUETOOTH_DONGLE
}

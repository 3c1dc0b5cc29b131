/*
 * Adapts a dongle on a jssc serial port to the Dongle contract by forwarding most operations to
 * IWRAP functions, passing along the port given to the base class. The class adds no fields of its
 * own, so each call depends only on the port and its arguments.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort

import kotlinx.coroutines.flow.Flow

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

class DongleWT11(serialPort: SerialPort) : Dongle(serialPort) {
    override suspend fun isReady(): Boolean {
        return IWRAP.isDongleReady(serialPort)
    }

    override suspend fun stopSPPconnection(): Boolean {
        return IWRAP.stopSPPconnection(serialPort)
    }

    override suspend fun startSPPconnection(remoteAddress: RemoteAddress): Boolean {
        return IWRAP.startSPPconnection(serialPort, remoteAddress)
    }

    override fun inquiryDevices(timeoutInSeconds: Int): Flow<RemoteAddress> =
        IWRAP.inquiryDevices(serialPort, timeoutInSeconds)

    /**
     * Returns whatever IWRAP.getFriendlyName yields for the given MAC, null included.
     */
    override suspend fun getRemoteDeviceMac(mac: String): String? {
        return IWRAP.getFriendlyName(serialPort, mac)
    }

    /**
     * Setup here consists solely of clearing old pairs on the port.
     */
    override suspend fun setup() {
        IWRAP.clearOldPairs(serialPort)
    }

    override suspend fun getLocalDeviceAddress(): String {
        return "TODO: getDongleMac() for WT11"
    }
}

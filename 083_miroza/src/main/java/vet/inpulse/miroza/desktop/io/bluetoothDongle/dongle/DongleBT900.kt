/*
 * Implements Dongle by forwarding each operation to SMARTZ with this dongle's serial port. It
 * keeps no state of its own. Opening and closing the port stay in the base class.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort

import kotlinx.coroutines.flow.Flow

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

class DongleBT900(
    serialPort: SerialPort
) : Dongle(serialPort) {

    override suspend fun isReady(): Boolean {
        return SMARTZ.isDongleOnApplicationMode(serialPort)
    }

    override suspend fun stopSPPconnection() : Boolean {
        return SMARTZ.stopSPPconnection(serialPort)
    }

    override suspend fun startSPPconnection(remoteAddress: RemoteAddress) : Boolean {
        return SMARTZ.startSPPconnection(serialPort, remoteAddress)
    }


    override fun inquiryDevices(timeoutInSeconds: Int): Flow<RemoteAddress> {
        return SMARTZ.inquiryDevices(serialPort, timeoutInSeconds)
    }

    /**
     * Returns what SMARTZ.getFriendlyName gives for mac, null included.
     */
    override suspend fun getRemoteDeviceMac(mac: String): String? {
        return SMARTZ.getFriendlyName(serialPort, mac)
    }

    /**
     * Sends two commands in order: no-scan mode first, then scan power level 20.
     */
    override suspend fun setup() {
        SMARTZ.setNoScanMode(serialPort)
        SMARTZ.setScanPowerLevel(serialPort, 20)
    }

    override suspend fun getLocalDeviceAddress() : String? {
        return SMARTZ.getLocalDevice(serialPort)
    }
}

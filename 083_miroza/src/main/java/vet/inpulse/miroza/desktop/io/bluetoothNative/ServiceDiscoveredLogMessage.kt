/*
 * Builds, each time it is invoked, a message with the remote device's Bluetooth address and the
 * discovered service record array.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

import javax.bluetooth.RemoteDevice
import javax.bluetooth.ServiceRecord

internal class ServiceDiscoveredLogMessage(
    private val remoteDevice: RemoteDevice,
    private val servRecord: Array<ServiceRecord>,
) : () -> String {
    override fun invoke(): String = "service discovered (on ${remoteDevice.bluetoothAddress}): $servRecord"
}

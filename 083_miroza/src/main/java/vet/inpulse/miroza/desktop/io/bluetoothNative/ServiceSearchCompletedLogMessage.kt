/*
 * Builds, each time it is invoked, a message saying that service search finished for the device's
 * address.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

import javax.bluetooth.RemoteDevice

internal class ServiceSearchCompletedLogMessage(
    private val remoteDevice: RemoteDevice,
) : () -> String {
    override fun invoke(): String = "service search completed (on ${remoteDevice.bluetoothAddress})"
}

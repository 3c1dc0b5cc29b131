/*
 * Builds, each time it is invoked, a message saying that an SPP service search is starting on the
 * device's address.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

import javax.bluetooth.RemoteDevice

internal class SppSearchStartedLogMessage(
    private val remoteDevice: RemoteDevice,
) : () -> String {
    override fun invoke(): String = "starting to search SPP service on device ${remoteDevice.bluetoothAddress}"
}

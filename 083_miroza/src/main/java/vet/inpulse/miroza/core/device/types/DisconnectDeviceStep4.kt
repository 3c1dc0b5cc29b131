/*
 * Private single-method function interface, plus a factory whose instance disconnects the given
 * device when invoked.
 */
package vet.inpulse.miroza.core.device.types

private fun interface DisconnectDeviceStep4 {
    suspend operator fun invoke()
}

private fun DisconnectDeviceStep4(
    device: Device
) = DisconnectDeviceStep4 {
    device.disconnect()
}

/*
 * Private single-method function interface, plus a factory whose instance disconnects the given
 * device when invoked.
 */
package vet.inpulse.miroza.core.device.types

private fun interface DisconnectDeviceStep3 {
    suspend operator fun invoke()
}

private fun DisconnectDeviceStep3(
    device: Device
) = DisconnectDeviceStep3 {
    device.disconnect()
}

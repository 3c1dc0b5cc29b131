/*
 * Builds log text for a sighted device, naming it via validDevicesString and noting whether it was
 * already tracked.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.device.types.Device

internal class DeviceFoundMessage(
    private val device: Device,
    private val alreadyFound: Boolean
) : () -> String {
    override fun invoke(): String = "found device: ${
        validDevicesString(device)
    }. alreadyFound? $alreadyFound"
}

/*
 * Renders one device for joinToString by delegating to validDevicesString.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.device.types.Device

internal data object ListAsStringTransform : (Device) -> CharSequence {
    override fun invoke(it: Device): CharSequence = validDevicesString(it)
}

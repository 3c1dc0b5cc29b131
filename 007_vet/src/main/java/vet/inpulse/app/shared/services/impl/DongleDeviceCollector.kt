/*
 * Adds each device it is given to a mutable set shared with whoever created it.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.device.types.Device

internal class DongleDeviceCollector(private val devicesFound: MutableSet<Device>) {
    suspend operator fun invoke(device: Device) {
        devicesFound.add(device)
    }
}

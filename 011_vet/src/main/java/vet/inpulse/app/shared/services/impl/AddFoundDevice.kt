/*
 * Adds each device to the set passed in; the set's equality drops duplicates.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.device.types.Device

private class AddFoundDevice(private val devicesFound: MutableSet<Device>){
    suspend operator fun invoke(device: Device) {
        devicesFound.add(device)
    }
}

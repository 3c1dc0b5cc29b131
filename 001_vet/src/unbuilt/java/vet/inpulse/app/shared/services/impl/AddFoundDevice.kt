/*
 * Adds a found device to the caller-owned set; a device equal to one already present leaves it
 * unchanged.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.device.types.Device

fun DeviceLocatorServiceImpl.addFoundDevice(device: Device, devicesFound: MutableSet<Device>) {
    devicesFound.add(device)
}

/*
 * Checks whether any located entry has exactly the given MAC address; an empty list gives false.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.locator.DeviceAndTime

private suspend fun isDeviceLocated(devices: List<DeviceAndTime>, macAddress: String) =
    devices.any { it.device.deviceInfo.macAddress == macAddress }

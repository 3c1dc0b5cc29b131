/*
 * Pairs a Device with a location epoch time as a Long.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.device.types.Device

data class DeviceAndTime(
    val device: Device,
    val locationEpochTime: Long,
)

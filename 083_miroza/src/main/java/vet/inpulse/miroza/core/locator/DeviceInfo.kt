/*
 * Identifies a device by MAC address, versions and type. Serial number, friendly name and battery
 * level are optional and default to null.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.device.DeviceType

data class DeviceInfo(
    val macAddress: String,
    val firmwareVersion: Int,
    val protocolVersion: Int,
    val deviceType: DeviceType,
    val serialNumber: String? = null,
    val friendlyName: String? = null,
    val batteryLevel: Int? = null,
)

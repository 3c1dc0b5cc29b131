/*
 * Approves every device type, for use where device types should not be filtered.
 */
package vet.inpulse.app.devicePicker.screens

import java.io.Serializable

import vet.inpulse.miroza.core.device.DeviceType

object AcceptAllDevices : DeviceValidator, Serializable {
    override fun deviceTypeIsValid(deviceType: DeviceType): Boolean = true
}

/*
 * Decides which device types are accepted, and lambdas can implement it.
 */
package vet.inpulse.app.devicePicker.screens

import vet.inpulse.miroza.core.device.DeviceType

fun interface DeviceValidator {
    fun deviceTypeIsValid(deviceType: DeviceType): Boolean
}

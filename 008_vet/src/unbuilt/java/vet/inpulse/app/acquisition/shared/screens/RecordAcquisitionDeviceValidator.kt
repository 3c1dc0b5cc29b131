/*
 * Accepts a device type only when it appears in the list computed once, at construction, from the
 * screen's record type by allowedDeviceTypes; the object is Serializable.
 */
package vet.inpulse.app.acquisition.shared.screens

import java.io.Serializable
import vet.inpulse.app.devicePicker.screens.DeviceValidator
import vet.inpulse.miroza.core.device.DeviceType

class RecordAcquisitionDeviceValidator (
    screen: RecordAcquisitionScreen
) : DeviceValidator, Serializable {
    val allowedDeviceTypes: List<DeviceType> = allowedDeviceTypes(screen.recordRef.type)

    override fun deviceTypeIsValid(deviceType: DeviceType): Boolean = allowedDeviceTypes.contains(deviceType)
}

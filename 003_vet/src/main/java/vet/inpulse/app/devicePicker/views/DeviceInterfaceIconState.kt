/*
 * Holds whether a device interface icon is selected and shows text.
 */
package vet.inpulse.app.devicePicker.views

data class DeviceInterfaceIconState(
    val selected: Boolean,
    val showText: Boolean,
)

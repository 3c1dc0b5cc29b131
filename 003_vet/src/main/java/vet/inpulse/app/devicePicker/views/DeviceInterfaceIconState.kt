package vet.inpulse.app.devicePicker.views

/**
 * Two display flags for an interface icon: selection and text visibility.
 */
private data class DeviceInterfaceIconState(
    val selected: Boolean,
    val showText: Boolean,
)

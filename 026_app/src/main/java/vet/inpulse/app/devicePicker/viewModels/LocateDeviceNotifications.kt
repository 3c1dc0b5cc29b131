package vet.inpulse.app.devicePicker.viewModels

import vet.inpulse.app.shared.utils.AppNotification

/**
 * Notifications of the device picker, shown as error snackbars.
 */
sealed interface LocateDeviceNotifications : AppNotification {
    /** The picked device's type is not accepted for the requested action. */
    data object DeviceIsInvalid : LocateDeviceNotifications

    /** Connecting directly to a remembered device failed or timed out. */
    data object ConnectionFailed : LocateDeviceNotifications
}

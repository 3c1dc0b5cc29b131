package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.utils.AppNotification

/**
 * Failures of the device serial number step of the organization creation.
 */
sealed interface DeviceSerialNumberNotification : AppNotification {
    /**
     * Neither entry overrides level, so both keep AppNotification's default.
     */
    data object DeviceNotValid : DeviceSerialNumberNotification

    data object FailedToClearToken : DeviceSerialNumberNotification
}

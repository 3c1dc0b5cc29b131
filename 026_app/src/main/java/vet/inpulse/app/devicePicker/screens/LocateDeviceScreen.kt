package vet.inpulse.app.devicePicker.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.device_is_invalid_for_this_action
import zalnenex.app.generated.resources.device_picker_connection_failed

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.devicePicker.viewModels.LocateDeviceNotifications

/**
 * Resolves each notification to its localized text; the exhaustive when means a new notification
 * type must add its string here.
 */
private suspend fun LocateDeviceNotifications.getMessage() = when (this) {
    LocateDeviceNotifications.DeviceIsInvalid -> getString(Res.string.device_is_invalid_for_this_action)
    LocateDeviceNotifications.ConnectionFailed -> getString(Res.string.device_picker_connection_failed)
}

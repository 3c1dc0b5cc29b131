/*
 * Turns a device serial-number notification into its localized text by picking a string resource
 * and loading it.
 */
package vet.inpulse.app.root.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_device_not_valid
import zalnenex.app.generated.resources.failed_to_create_new_org

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.DeviceSerialNumberNotification

internal suspend fun DeviceSerialNumberNotification.getMessage(): String {
    return getString(
        when (this) {
            // A failure to clear the token is shown with the new-organization failure text.
            DeviceSerialNumberNotification.FailedToClearToken -> Res.string.failed_to_create_new_org
            DeviceSerialNumberNotification.DeviceNotValid -> Res.string.error_device_not_valid
        },
    )
}

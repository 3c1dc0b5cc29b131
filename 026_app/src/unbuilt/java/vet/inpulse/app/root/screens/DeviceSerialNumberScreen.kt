/*
 * Turns a device serial number notification into display text by first picking the matching string
 * resource, then loading that resource's text.
 */
package vet.inpulse.app.root.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_device_not_valid
import zalnenex.app.generated.resources.failed_to_create_new_org
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.DeviceSerialNumberNotification

private suspend fun DeviceSerialNumberNotification.getMessage(): String {
    val message = when (this) {
        DeviceSerialNumberNotification.DeviceNotValid -> Res.string.error_device_not_valid
        DeviceSerialNumberNotification.FailedToClearToken -> Res.string.failed_to_create_new_org
    }

    // Suspends while the resource text is read for the current locale.
    return getString(message)
}
